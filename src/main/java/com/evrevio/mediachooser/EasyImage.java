package com.evrevio.mediachooser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * Picks an image for a photo slot from the camera, the gallery or the documents, or deletes the
 * slot's photo. openChooser asks the user; the answer comes back to the activity's
 * onActivityResult, which hands it to handleActivityResult with its callbacks.
 */
public class EasyImage implements EasyImageConfig {

    private static final String KEY_PHOTO_PATH = "com.evrevio.mediachooser.photo_path";
    private static final String KEY_DELETE_POSITION = "delete_position";

    public enum ImageSource {
        CAMERA, GALLERY, DOCUMENTS
    }

    /**
     * Offers the camera, the gallery (only if showGallery), the documents and the deletion of the
     * photo at position (a slot number the deletion reports back as is).
     */
    public static void openChooser(final Activity activity, String chooserTitle, final boolean showGallery,
                                   final int position) {
        final String[] items = showGallery
                ? new String[]{"Camera", "Gallery", "Documents", "Delete photo"}
                : new String[]{"Camera", "Documents", "Delete photo"};
        new AlertDialog.Builder(activity)
                .setTitle(chooserTitle)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String item = items[which];
                        if ("Camera".equals(item)) {
                            openCamera(activity);
                        } else if ("Gallery".equals(item)) {
                            activity.startActivityForResult(new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQ_PICK_PICTURE_FROM_GALLERY);
                        } else if ("Documents".equals(item)) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            activity.startActivityForResult(intent, REQ_PICK_PICTURE_FROM_DOCUMENTS);
                        } else {
                            deliverDeletion(activity, position);
                        }
                    }
                })
                .show();
    }

    /**
     * The camera app writes the photo to a new file whose path is remembered, so the result (or
     * a cancel) can find it.
     */
    private static void openCamera(Activity activity) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Evrevio");
        dir.mkdirs();
        File photo = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(KEY_PHOTO_PATH, photo.getAbsolutePath()).apply();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        activity.startActivityForResult(intent, REQ_TAKE_PICTURE);
    }

    /**
     * A deletion opens no other screen, so its answer is handed straight to the activity's
     * onActivityResult, the way a picked image arrives.
     */
    private static void deliverDeletion(Activity activity, int position) {
        Intent data = new Intent();
        data.putExtra(KEY_DELETE_POSITION, position);
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult",
                    int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, REQ_SOURCE_CHOOSER, Activity.RESULT_OK, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
                                            DefaultCallback callbacks) {
        switch (requestCode) {
            case REQ_SOURCE_CHOOSER:
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(KEY_DELETE_POSITION)) {
                    callbacks.onImageDeleted(data.getIntExtra(KEY_DELETE_POSITION, 0));
                }
                break;
            case REQ_TAKE_PICTURE:
                if (resultCode == Activity.RESULT_OK) {
                    File photo = lastlyTakenButCanceledPhoto(activity);
                    if (photo != null) {
                        callbacks.onImagePicked(photo, ImageSource.CAMERA);
                    } else {
                        callbacks.onImagePickerError(new IOException("The camera wrote no photo"), ImageSource.CAMERA);
                    }
                } else {
                    callbacks.onCanceled(ImageSource.CAMERA);
                }
                break;
            case REQ_PICK_PICTURE_FROM_GALLERY:
            case REQ_PICK_PICTURE_FROM_DOCUMENTS:
                ImageSource source = requestCode == REQ_PICK_PICTURE_FROM_GALLERY
                        ? ImageSource.GALLERY : ImageSource.DOCUMENTS;
                if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                    try {
                        callbacks.onImagePicked(copyToFile(activity, data.getData()), source);
                    } catch (IOException e) {
                        callbacks.onImagePickerError(e, source);
                    }
                } else {
                    callbacks.onCanceled(source);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The photo file of the last camera request, or null if the camera left none.
     */
    public static File lastlyTakenButCanceledPhoto(Context context) {
        String path = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PHOTO_PATH, null);
        if (path == null) {
            return null;
        }
        File photo = new File(path);
        return photo.exists() ? photo : null;
    }

    /**
     * Copies the picked image into a new file of the app's cache, which the caller may move.
     */
    private static File copyToFile(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        File file = File.createTempFile("picked", ".jpg", context.getCacheDir());
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }
}
