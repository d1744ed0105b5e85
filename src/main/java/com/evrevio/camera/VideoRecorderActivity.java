package com.evrevio.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.evrevio.R;
import com.evrevio.managers.EvrevioUtils;

import java.io.File;
import java.io.IOException;

/**
 * Video capture screen: a camera preview and a record button. The video is recorded to the file
 * given with IntentBuilder.to and stops by itself at the duration limit. The result is RESULT_OK
 * with the Uri of a preview image (the first frame, in EvrevioUtils' thumbnail file) and the
 * extra "thumb_rect" (the centred square of that frame). The switch button returns
 * RESULT_CANCELED with "toggle_cam_video" 1414, asking for the photo camera.
 */
public class VideoRecorderActivity extends CameraPreviewActivity {
    private static final String EXTRA_QUALITY = "quality";
    private static final String EXTRA_DURATION_LIMIT = "duration_limit";

    private MediaRecorder mRecorder;
    private VideoTransaction mTransaction;
    private Button mRecordButton;

    public enum Quality {
        HIGH(CamcorderProfile.QUALITY_HIGH);

        final int profile;

        Quality(int profile) {
            this.profile = profile;
        }
    }

    public static class IntentBuilder {
        private final Intent result;

        public IntentBuilder(Context context) {
            result = new Intent(context, VideoRecorderActivity.class);
        }

        public IntentBuilder quality(Quality quality) {
            result.putExtra(EXTRA_QUALITY, quality.profile);
            return this;
        }

        /**
         * The longest recording, in milliseconds.
         */
        public IntentBuilder durationLimit(int limit) {
            result.putExtra(EXTRA_DURATION_LIMIT, limit);
            return this;
        }

        public IntentBuilder to(File output) {
            result.putExtra(CameraActivity.EXTRA_OUTPUT, output);
            return this;
        }

        public IntentBuilder debug() {
            result.putExtra(CameraActivity.EXTRA_DEBUG, true);
            return this;
        }

        public IntentBuilder updateMediaStore() {
            result.putExtra(CameraActivity.EXTRA_UPDATE_MEDIA_STORE, true);
            return this;
        }

        public Intent build() {
            return result;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_recorder);
        Intent intent = getIntent();
        mTransaction = new VideoTransaction.Builder()
                .to((File) intent.getSerializableExtra(CameraActivity.EXTRA_OUTPUT))
                .quality(intent.getIntExtra(EXTRA_QUALITY, CamcorderProfile.QUALITY_HIGH))
                .durationLimit(intent.getIntExtra(EXTRA_DURATION_LIMIT, 0))
                .build();
        setPreview((SurfaceView) findViewById(R.id.video_preview));
        mRecordButton = (Button) findViewById(R.id.video_record);
        mRecordButton.setOnClickListener(this);
        findViewById(R.id.video_switch).setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        // Leaving the screen while recording drops the recording.
        if (mRecorder != null) {
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            mRecordButton.setText("Record");
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_record:
                if (mRecorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
                break;
            case R.id.video_switch:
                toggle(1414);
                break;
        }
    }

    private void startRecording() {
        if (mCamera == null) {
            return;
        }
        mCamera.unlock();
        mRecorder = new MediaRecorder();
        mRecorder.setCamera(mCamera);
        mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mRecorder.setProfile(CamcorderProfile.get(mTransaction.getQuality()));
        mRecorder.setOutputFile(mTransaction.getOutputPath().getAbsolutePath());
        if (mTransaction.getDurationLimit() > 0) {
            mRecorder.setMaxDuration(mTransaction.getDurationLimit());
        }
        if (isPortrait()) {
            mRecorder.setOrientationHint(90);
        }
        mRecorder.setPreviewDisplay(mHolder.getSurface());
        mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecording();
                }
            }
        });
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
            mCamera.lock();
            return;
        }
        mRecorder.start();
        mRecordButton.setText("Stop");
        log("recording to " + mTransaction.getOutputPath());
    }

    private void stopRecording() {
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
        mCamera.lock();
        log("recording stopped");
        if (getIntent().getBooleanExtra(CameraActivity.EXTRA_UPDATE_MEDIA_STORE, false)) {
            MediaScannerConnection.scanFile(this, new String[]{mTransaction.getOutputPath().getAbsolutePath()}, null, null);
        }

        // The first frame becomes the preview image.
        File thumb = EvrevioUtils.getInstance().getOutputThumbFile();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(mTransaction.getOutputPath().getAbsolutePath());
        Bitmap frame = retriever.getFrameAtTime(0);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String rect = CameraActivity.thumbRect(0, 0);
        if (frame != null) {
            rect = CameraActivity.thumbRect(frame.getWidth(), frame.getHeight());
            EvrevioUtils.getInstance().saveBitmapToFile(frame, thumb, true);
        }

        Intent result = new Intent();
        result.setData(Uri.fromFile(thumb));
        result.putExtra("thumb_rect", rect);
        setResult(RESULT_OK, result);
        finish();
    }
}
