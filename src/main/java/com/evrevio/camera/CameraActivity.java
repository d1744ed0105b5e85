package com.evrevio.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.evrevio.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Photo capture screen: a camera preview with a shutter. The picture is written to the file given
 * with IntentBuilder.to, and the result is RESULT_OK with the file's Uri and the extra
 * "thumb_rect" (the centred square of the picture, as Rect.flattenToString). The switch button
 * returns RESULT_CANCELED with "toggle_cam_video" 1413, asking for the video recorder.
 */
public class CameraActivity extends CameraPreviewActivity {
    static final String EXTRA_OUTPUT = "output";
    static final String EXTRA_DEBUG = "debug";
    static final String EXTRA_UPDATE_MEDIA_STORE = "update_media_store";
    private static final String EXTRA_FLASH_MODES = "flash_modes";
    private static final String EXTRA_ALLOW_SWITCH_FLASH_MODE = "allow_switch_flash_mode";
    private static final String EXTRA_DEBUG_SAVE_PREVIEW_FRAME = "debug_save_preview_frame";

    private File mOutput;
    private FlashMode[] mFlashModes;
    private int mFlashIndex = 0;
    private Button mFlashButton;
    private Button mShutterButton;

    public static class IntentBuilder {
        private final Intent result;

        public IntentBuilder(Context context) {
            result = new Intent(context, CameraActivity.class);
        }

        public IntentBuilder to(File output) {
            result.putExtra(EXTRA_OUTPUT, output);
            return this;
        }

        /**
         * The modes the screen offers, the first one in use at start.
         */
        public IntentBuilder flashModes(FlashMode[] modes) {
            String[] names = new String[modes.length];
            for (int i = 0; i < modes.length; i++) {
                names[i] = modes[i].name();
            }
            result.putExtra(EXTRA_FLASH_MODES, names);
            return this;
        }

        public IntentBuilder allowSwitchFlashMode() {
            result.putExtra(EXTRA_ALLOW_SWITCH_FLASH_MODE, true);
            return this;
        }

        public IntentBuilder debug() {
            result.putExtra(EXTRA_DEBUG, true);
            return this;
        }

        /**
         * Also saves the preview frame shown when the shutter is pressed, next to the picture.
         */
        public IntentBuilder debugSavePreviewFrame() {
            result.putExtra(EXTRA_DEBUG_SAVE_PREVIEW_FRAME, true);
            return this;
        }

        public IntentBuilder updateMediaStore() {
            result.putExtra(EXTRA_UPDATE_MEDIA_STORE, true);
            return this;
        }

        public Intent build() {
            return result;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        mOutput = (File) getIntent().getSerializableExtra(EXTRA_OUTPUT);

        String[] names = getIntent().getStringArrayExtra(EXTRA_FLASH_MODES);
        mFlashModes = new FlashMode[names == null ? 0 : names.length];
        for (int i = 0; i < mFlashModes.length; i++) {
            mFlashModes[i] = FlashMode.valueOf(names[i]);
        }

        setPreview((SurfaceView) findViewById(R.id.camera_preview));
        mShutterButton = (Button) findViewById(R.id.camera_shutter);
        mShutterButton.setOnClickListener(this);
        findViewById(R.id.camera_switch).setOnClickListener(this);
        mFlashButton = (Button) findViewById(R.id.camera_flash);
        mFlashButton.setOnClickListener(this);
        // The flash button shows the mode in use; it is there only when modes may be switched.
        if (mFlashModes.length > 1 && getIntent().getBooleanExtra(EXTRA_ALLOW_SWITCH_FLASH_MODE, false)) {
            mFlashButton.setText("Flash " + mFlashModes[0].name().toLowerCase());
        } else {
            mFlashButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCameraOpened() {
        if (isPortrait()) {
            Camera.Parameters params = mCamera.getParameters();
            params.setRotation(90);
            mCamera.setParameters(params);
        }
        applyFlashMode();
    }

    /**
     * Sets the selected flash mode on the camera, if the camera supports it.
     */
    private void applyFlashMode() {
        if (mFlashModes.length == 0) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        List<String> supported = params.getSupportedFlashModes();
        if (supported != null && supported.contains(mFlashModes[mFlashIndex].cameraMode)) {
            params.setFlashMode(mFlashModes[mFlashIndex].cameraMode);
            mCamera.setParameters(params);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera_shutter:
                takePicture();
                break;
            case R.id.camera_switch:
                toggle(1413);
                break;
            case R.id.camera_flash:
                mFlashIndex = (mFlashIndex + 1) % mFlashModes.length;
                mFlashButton.setText("Flash " + mFlashModes[mFlashIndex].name().toLowerCase());
                if (mCamera != null) {
                    applyFlashMode();
                }
                break;
        }
    }

    private void takePicture() {
        if (mCamera == null) {
            return;
        }
        mShutterButton.setEnabled(false);
        if (getIntent().getBooleanExtra(EXTRA_DEBUG_SAVE_PREVIEW_FRAME, false)) {
            mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    savePreviewFrame(data, camera);
                }
            });
        }
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                onPicture(data);
            }
        });
        log("picture requested");
    }

    private void onPicture(byte[] data) {
        try {
            FileOutputStream out = new FileOutputStream(mOutput);
            out.write(data);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            finish();
            return;
        }
        log("picture written to " + mOutput);
        if (getIntent().getBooleanExtra(EXTRA_UPDATE_MEDIA_STORE, false)) {
            MediaScannerConnection.scanFile(this, new String[]{mOutput.getAbsolutePath()}, null, null);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mOutput.getAbsolutePath(), options);

        Intent result = new Intent();
        result.setData(Uri.fromFile(mOutput));
        result.putExtra("thumb_rect", thumbRect(options.outWidth, options.outHeight));
        setResult(RESULT_OK, result);
        finish();
    }

    private void savePreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        YuvImage image = new YuvImage(data, camera.getParameters().getPreviewFormat(), size.width, size.height, null);
        File frame = new File(mOutput.getParentFile(), "preview_" + mOutput.getName());
        try {
            FileOutputStream out = new FileOutputStream(frame);
            image.compressToJpeg(new Rect(0, 0, size.width, size.height), 90, out);
            out.close();
            log("preview frame written to " + frame);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The centred square of a picture of this size, as Rect.flattenToString ("left top right
     * bottom"). An unknown size gives an empty rectangle.
     */
    static String thumbRect(int width, int height) {
        int side = Math.max(0, Math.min(width, height));
        int left = Math.max(0, (width - side) / 2);
        int top = Math.max(0, (height - side) / 2);
        return new Rect(left, top, left + side, top + side).flattenToString();
    }
}
