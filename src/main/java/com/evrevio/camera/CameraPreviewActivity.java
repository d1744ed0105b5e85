package com.evrevio.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

/**
 * The camera preview that the photo and the video capture screens share: the back camera is open
 * while the screen is resumed, and shown on the screen's SurfaceView.
 */
abstract class CameraPreviewActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {
    protected Camera mCamera;
    protected SurfaceHolder mHolder;
    private boolean mDebug;

    protected void setPreview(SurfaceView preview) {
        mDebug = getIntent().getBooleanExtra(CameraActivity.EXTRA_DEBUG, false);
        mHolder = preview.getHolder();
        mHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCamera = Camera.open();
        if (mCamera == null) {
            // No back-facing camera.
            finish();
            return;
        }
        if (isPortrait()) {
            mCamera.setDisplayOrientation(90);
        }
        onCameraOpened();
        if (mHolder.getSurface() != null && mHolder.getSurface().isValid()) {
            startPreview();
        }
        log("camera opened");
    }

    /**
     * Sets up the camera once it is open, before the preview starts.
     */
    protected void onCameraOpened() {
    }

    @Override
    protected void onPause() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }

    protected boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Leaves the screen with RESULT_CANCELED and "toggle_cam_video" set to code, asking for the
     * other capture screen.
     */
    protected void toggle(int code) {
        Intent toggle = new Intent();
        toggle.putExtra("toggle_cam_video", code);
        setResult(RESULT_CANCELED, toggle);
        finish();
    }

    protected void log(String message) {
        if (mDebug) {
            Log.d(getClass().getSimpleName(), message);
        }
    }
}
