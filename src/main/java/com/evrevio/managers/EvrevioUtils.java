/*
 * A lazily created singleton of helpers for notification files, media files, images and dialogs.
 * updateNotifications uses getFileBaseDirPath, getNotifications and updateFile to read a
 * Gson-backed JSON file, remove one address from it and write the whole object back. The
 * getOutput* methods wipe and recreate a fixed file under a public Pictures subfolder on each
 * call. The *ToSend methods only return that file when it already exists, so a capture must come
 * before a send. The path getters fill static fields of EvrevioConstants on the first call and
 * return the cached value after that.
 */
package com.evrevio.managers;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaderFactory;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.evrevio.R;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.model.EvrevioNotifs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvrevioUtils {

    /**
     * Shared instance, created by the first getInstance call and returned unchanged by every later
     * call.
     */
    private static EvrevioUtils INSTANCE;

    private EvrevioUtils() {
    }


    public static EvrevioUtils getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EvrevioUtils();
        }
        return INSTANCE;
    }

    /**
     * Removes every trace of one address from its notifications file: message and name entries
     * keyed by the address's hashCode, its conversation id, and its exact string in convJids.
     * Being synchronized, two updates made through the singleton run one after another, so neither
     * overwrites the other's result.
     */
    public synchronized void updateNotifications(String from, Context cont) {
        File fileNotifs;

        // Addresses containing ".evrevio.co" go to the channels file and all others to the people
        // file, so the same sender always lands in the same file.
        if (from.contains(".evrevio.co")) {
            fileNotifs = new File(EvrevioUtils.getInstance().getFileBaseDirPath(cont), "ChannelsNotifs.json");
        } else {
            fileNotifs = new File(EvrevioUtils.getInstance().getFileBaseDirPath(cont), "PeopleNotifs.json");
        }

        // getNotifications never returns null, so a missing, empty or corrupt file simply yields
        // an empty object to filter.
        EvrevioNotifs notifs = EvrevioUtils.getInstance().getNotifications(fileNotifs);

        // Entries are filtered into a copy rather than removed while iterating the live map. For
        // example, if from.hashCode() is 12345, the entry keyed 12345 is dropped and all other
        // keys are kept.
        HashMap<Integer, String> auxMsgs = new HashMap<>();
        for (Map.Entry<Integer, String> entry : notifs.messages.entrySet()) {
            if (entry.getKey() != from.hashCode()) {
                auxMsgs.put(entry.getKey(), entry.getValue());
            }
        }
        notifs.messages.clear();
        notifs.messages.putAll(auxMsgs);
        // The count is recomputed from the filtered map, so it matches the map that gets saved.
        notifs.numMsgs = notifs.messages.size();

        HashMap<Integer, String> auxNames = new HashMap<>();
        for (Map.Entry<Integer, String> entry : notifs.convNames.entrySet()) {
            if (entry.getKey() != from.hashCode()) {
                auxNames.put(entry.getKey(), entry.getValue());
            }
        }
        notifs.convNames.clear();
        notifs.convNames.putAll(auxNames);

        List<Integer> auxConvs = new ArrayList<>();
        for (int convId : notifs.allConvs) {
            if (convId != from.hashCode()) {
                auxConvs.add(convId);
            }
        }
        notifs.allConvs.clear();
        notifs.allConvs.addAll(auxConvs);
        // numConvs is recomputed the same way, after the matching id is removed.
        notifs.numConvs = notifs.allConvs.size();

        // convJids holds the address strings themselves, so matching here uses equals rather than
        // the hash.
        List<String> auxJids = new ArrayList<>();
        for (String s : notifs.convJids) {
            if (!s.equals(from)) {
                auxJids.add(s);
            }
        }
        notifs.convJids.clear();
        notifs.convJids.addAll(auxJids);

        // Writes the filtered object back over the same file that was chosen from the address.
        EvrevioUtils.getInstance().updateFile(notifs, fileNotifs);
    }

    /**
     * Returns a power-of-two sample size for BitmapFactory, and expects options to come from a
     * bounds-only decode so that outWidth and outHeight are set. Example: a 4000x3000 image with
     * w=1000 and h=750 gives halves of 2000x1500; 1500/1>750 and 2000/1>1000, so the size becomes
     * 2; then 1500/2 is not above 750, so 2 is returned. An image already within w and h gives 1.
     */
    public int getInsampleSize(BitmapFactory.Options options, int w, int h) {
        int inSampleSize = 1;

        if (options.outHeight > h || options.outWidth > w) {

            final int halfHeight = options.outHeight / 2;
            final int halfWidth = options.outWidth / 2;

            // Doubling continues only while both halved dimensions still exceed the target, so the
            // decoded image never drops below the requested size.
            while ((halfHeight / inSampleSize) > h
                    && (halfWidth / inSampleSize) > w) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Always returns a EvrevioNotifs object, never null: an empty or missing file, a file that
     * cannot be opened, unparseable JSON or a null parse result all yield a fresh empty object.
     */
    public EvrevioNotifs getNotifications(File file) {
        EvrevioNotifs notifs;
        // File.length() is 0 for a missing file as well, so missing and empty files both take the
        // fresh-object path.
        if (file.length() <= 0) {
            notifs = new EvrevioNotifs();
        } else {
            JsonReader jsonReader = null;
            try {
                jsonReader = new JsonReader(new FileReader(file));
                // Lenient mode lets Gson accept small deviations from strict JSON instead of
                // throwing.
                jsonReader.setLenient(true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if (jsonReader != null) {
                Gson gson = new Gson();
                try {
                    notifs = gson.fromJson(jsonReader, EvrevioNotifs.class);
                } catch (JsonSyntaxException jse) {
                    jse.printStackTrace();
                    // The unparseable file is deleted, so the next read starts from an empty
                    // object instead of failing on the same bytes again.
                    file.delete();
                    notifs = null;
                }


                try {
                    jsonReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Covers both the syntax-error path and a null result from Gson.
                if (notifs == null) {
                    notifs = new EvrevioNotifs();
                }

            } else {
                notifs = new EvrevioNotifs();
            }
        }

        return notifs;
    }

    /**
     * Prepares Pictures/Evrevio/IMG_Moment_thumb.jpg in public storage. Any previous file is
     * deleted and a new empty one is created. Returns null if the folder cannot be made or the
     * file cannot be created. Both branches do the same work; they differ only in whether mkdirs
     * ran first.
     */
    public File getOutputThumbFile() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Evrevio");
        File mediaFile;

        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                mediaFile = null;
            }else{
                mediaFile = new File(mediaStorageDir.getPath() + File.separator
                        + "IMG_Moment_thumb.jpg");

                if(mediaFile.exists()){
                    mediaFile.delete();
                }

                try {
                    mediaFile.createNewFile();
                } catch (IOException ioe){
                    ioe.printStackTrace();
                    mediaFile = null;
                }
            }
        }else{
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_Moment_thumb.jpg");

            if(mediaFile.exists()){
                mediaFile.delete();
            }

            try {
                mediaFile.createNewFile();
            } catch (IOException ioe){
                ioe.printStackTrace();
                mediaFile = null;
            }
        }

        return mediaFile;
    }

    /**
     * Same steps as the thumbnail method but for IMG_Moment.jpg, the file getMediaFileToSend later
     * looks up.
     */
    public File getOutputMediaFile() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Evrevio");
        File mediaFile;

        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                mediaFile = null;
            }else{
                mediaFile = new File(mediaStorageDir.getPath() + File.separator
                        + "IMG_Moment.jpg");

                if(mediaFile.exists()){
                    mediaFile.delete();
                }

                try {
                    mediaFile.createNewFile();
                } catch (IOException ioe){
                    ioe.printStackTrace();
                    mediaFile = null;
                }
            }
        }else{
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_Moment.jpg");

            if(mediaFile.exists()){
                mediaFile.delete();
            }

            try {
                mediaFile.createNewFile();
            } catch (IOException ioe){
                ioe.printStackTrace();
                mediaFile = null;
            }
        }

        return mediaFile;
    }

    /**
     * Creates nothing inside the folder. It returns IMG_Moment.jpg only if a previous
     * getOutputMediaFile call left it there, and null otherwise. When the folder had to be created
     * just now, the file cannot exist yet, so that branch always returns null.
     */
    public File getMediaFileToSend(){
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Evrevio");
        File mediaFile;

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                mediaFile = null;
            } else {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator
                        + "IMG_Moment.jpg");

                if (!mediaFile.exists()) {
                    mediaFile = null;
                }
            }
        }else{
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_Moment.jpg");

            if (!mediaFile.exists()) {
                mediaFile = null;
            }
        }

        return mediaFile;
    }

    /**
     * Video counterpart of getOutputMediaFile: deletes and recreates an empty VIDEO_Moment.mp4,
     * returning null on any failure.
     */
    public File getOutputVideoFile(){
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Evrevio");
        File mediaFile;

        if (!mediaStorageDir.exists()){
            if (!mediaStorageDir.mkdirs()){
                mediaFile = null;
            }else{
                mediaFile = new File(mediaStorageDir.getPath() + File.separator
                        + "VIDEO_Moment.mp4");

                if(mediaFile.exists()){
                    mediaFile.delete();
                }

                try {
                    mediaFile.createNewFile();
                } catch (IOException ioe){
                    ioe.printStackTrace();
                    mediaFile = null;
                }
            }
        }else{
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VIDEO_Moment.mp4");

            if(mediaFile.exists()){
                mediaFile.delete();
            }

            try {
                mediaFile.createNewFile();
            } catch (IOException ioe){
                ioe.printStackTrace();
                mediaFile = null;
            }
        }

        return mediaFile;
    }

    /**
     * Video counterpart of getMediaFileToSend: returns VIDEO_Moment.mp4 only when it already
     * exists.
     */
    public File getVideoFileToSend(){
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Evrevio");
        File mediaFile;

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                mediaFile = null;
            } else {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator
                        + "VIDEO_Moment.mp4");

                if (!mediaFile.exists()) {
                    mediaFile = null;
                }
            }
        }else{
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "VIDEO_Moment.mp4");

            if (!mediaFile.exists()) {
                mediaFile = null;
            }
        }

        return mediaFile;
    }

    /**
     * Serializes body to JSON with Gson and replaces the file's contents with it. Synchronized on
     * the singleton, so writers going through getInstance do not interleave.
     */
    public synchronized void updateFile(Object body, File fileConv){
        Gson gson = new Gson();
        String jsonToSave;
        try {
            // If body's collections change while Gson walks them, the exception ends the call and
            // the file is left as it was.
            jsonToSave = gson.toJson(body);
        } catch (ConcurrentModificationException cmee){
            cmee.printStackTrace();
            return;
        }

        // When createNewFile returns false nothing is written; when it throws, the write below is
        // still attempted.
        if (!fileConv.exists()){
            try {
                boolean created = fileConv.createNewFile();
                if(!created){
                    return;
                }
            } catch (IOException ioe){
                ioe.printStackTrace();
            }
        }
        try {
            // FileWriter truncates the file first, so it holds only the latest JSON and never a
            // mix with older contents.
            FileWriter writer = new FileWriter(fileConv);
            writer.write(jsonToSave);
            writer.flush();
            writer.close();
        } catch (IOException ioe){
            ioe.printStackTrace();
        }
    }

    /**
     * Shows a modal dialog that runs okListener on OK, while Cancel has no listener and only
     * closes the dialog. setCancelable(false) and setCanceledOnTouchOutside(false) block both the
     * back button and outside touches, so one of the two buttons must be chosen.
     */
    public void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, Context cont) {

        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(cont);
        mAlertBuilder.setCancelable(false);
        mAlertBuilder.setTitle("");
        mAlertBuilder.setMessage(message);
        mAlertBuilder.setPositiveButton("OK", okListener);
        mAlertBuilder.setNegativeButton(R.string.cancelar, null);

        AlertDialog alert = mAlertBuilder.show();
        alert.setCanceledOnTouchOutside(false);
    }

    /**
     * Copies src to dst in 1 KB chunks, overwriting dst. Any IOException is passed to the caller.
     */
    public void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of stream, which ends the loop.
        while ((len = in.read(buf)) > 0)
        {
            out.write(buf, 0, len);
        }

        in.close();

        out.flush();
        out.close();
    }

    /**
     * Resolves the base directory inside the app's private files dir once and keeps it in a static
     * field, so later calls ignore their Context. The directory itself is not created here.
     */
    public String getFileBaseDirPath(Context con){
        if(EvrevioConstants.FILE_BASE_DIR == null){
            EvrevioConstants.FILE_BASE_DIR = new File(con.getFilesDir(), EvrevioConstants.BASE_DIR).getAbsolutePath();
        }

        return EvrevioConstants.FILE_BASE_DIR;
    }

    /**
     * The pending directory sits under the base directory, which getFileBaseDirPath resolves first
     * if needed, and is cached the same way.
     */
    public String getPendingDirPath(Context con){
        if(EvrevioConstants.ABSOLUTE_PENDING_DIR == null) {
            EvrevioConstants.ABSOLUTE_PENDING_DIR = new File(EvrevioUtils.getInstance().getFileBaseDirPath(con), EvrevioConstants.PENDING_DIR).getAbsolutePath();
        }
        return EvrevioConstants.ABSOLUTE_PENDING_DIR;
    }

    /**
     * The thumbnail directory under the base directory, cached statically after the first call.
     */
    public String getOwnImgThumbPath(Context con){
        if(EvrevioConstants.OWN_IMG_THUMB_DIR == null){
            EvrevioConstants.OWN_IMG_THUMB_DIR = new File(EvrevioUtils.getInstance().getFileBaseDirPath(con), EvrevioConstants.THUMB_DIR).getAbsolutePath();
        }

        return EvrevioConstants.OWN_IMG_THUMB_DIR;
    }

    /**
     * The image directory under the base directory, cached statically after the first call.
     */
    public String getOwnImgPath(Context con){
        if(EvrevioConstants.OWN_IMG_DIR == null){
            EvrevioConstants.OWN_IMG_DIR = new File(EvrevioUtils.getInstance().getFileBaseDirPath(con), EvrevioConstants.IMG_DIR).getAbsolutePath();
        }

        return EvrevioConstants.OWN_IMG_DIR;
    }

    /**
     * Compresses the bitmap to JPEG at quality 80 in memory, then writes the bytes to f, replacing
     * any earlier contents. With recycle set, the bitmap is recycled at the end and must not be
     * used afterwards.
     */
    public void saveBitmapToFile(Bitmap bitmap, File f, boolean recycle){
        if (!f.exists()){
            try {
                boolean created = f.createNewFile();
                // Returning here skips compressing and writing, and also skips recycling, even
                // when recycle is true.
                if (!created)return;
            } catch (IOException ioe){
                ioe.printStackTrace();
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        byte[] bitmapdata = bos.toByteArray();

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException fnfe){
            fnfe.printStackTrace();
        }
        if(fos != null) {
            try {
                fos.write(bitmapdata);
                bos.flush();
                fos.flush();
                bos.close();
                fos.close();
            } catch (IOException ioe){
                ioe.printStackTrace();
            }
        }
        if (recycle) bitmap.recycle();
    }

    /**
     * Wraps an image address in a GlideUrl that carries an Accept header listing image types. A
     * null or empty address is replaced with a fixed placeholder, so GlideUrl always receives a
     * non-empty string.
     */
    public GlideUrl buildImageUrl(String imageUrl) {
        if(TextUtils.isEmpty(imageUrl)){
            imageUrl = "http://example.com";
        }
        GlideUrl mImageGlideUrl = null;

        final LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.addHeader("Accept", "image/webp,image/jpeg,image/bmp,image/png,image/gif,image/*");
        LazyHeaders lh = builder.build();

        mImageGlideUrl = new GlideUrl(imageUrl, lh);

        return mImageGlideUrl;
    }

    /**
     * Returns the photo's rotation in degrees, and first asks the content resolver for the
     * MediaStore orientation column of the file's Uri.
     */
    public int getOrientation(File file, Context con) {
        int rotation = 0;
        Uri photoUri = Uri.fromFile(file);
        Cursor cursor = con.getContentResolver().query(photoUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

        // The EXIF tag in the file is used instead when the query returns no cursor or anything
        // other than exactly one row.
        if (cursor == null || cursor.getCount() != 1) {
            if(cursor != null){
                cursor.close();
            }
            rotation = getExifOrientation(file);
        }else {
            cursor.moveToFirst();
            int orientation = cursor.getInt(0);
            cursor.close();
            // Only 90, 180 and 270 pass through unchanged; any other stored value, for example 45,
            // becomes 0.
            switch(orientation) {
                case 90:
                    rotation = 90;
                    break;
                case 180:
                    rotation = 180;
                    break;
                case 270:
                    rotation = 270;
                    break;
                default:
                    rotation = 0;
                    break;
            }
        }

        return rotation;
    }

    /**
     * Reads the EXIF orientation tag and maps it to degrees. A missing tag defaults to
     * ORIENTATION_NORMAL, and so to 0. Flip and transpose values also give 0, as does a file whose
     * EXIF cannot be read.
     */
    private int getExifOrientation(File file) {
        int rotation = 0;
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(file.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            return rotation;
        }
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                rotation = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
            default:
                rotation = 0;
                break;
        }
        return rotation;
    }
}
