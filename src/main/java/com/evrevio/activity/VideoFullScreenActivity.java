/*
 * Plays the video at the launching Intent's data Uri full screen in a VideoView with a
 * MediaController, and finishes at once if no Uri was given. On API 21 and above the Uri is loaded
 * with Accept and Content-Type headers; older versions load it without them. The error listener
 * gives one retry that loads the Uri through the MediaPlayer with the headers. The progress view
 * is hidden once the video is prepared or playback gives up, playback stops in onPause, and the Up
 * button closes the screen.
 */
package com.evrevio.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.evrevio.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VideoFullScreenActivity extends AppCompatActivity {

    private VideoView videoView;
    private View progress;
    private MediaPlayer mediaPlayer;
    private boolean retried = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player_full_screen);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Without a data Uri there is nothing to play; returning here skips every view and
        // listener setup below.
        if (getIntent().getData() == null) {
            finish();
            return;
        }

        final Uri video = getIntent().getData();

        progress = findViewById(R.id.progress_bar);
        videoView = (VideoView) findViewById(R.id.video_view);

        final MediaController mediaController = new MediaController(this);
        // Built once and captured by the error listener, so the first load and the retry send the
        // same headers.
        final Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "video/mp4,video/webm,video/3gp,video/*");
        headers.put("Content-Type", "video/*");

        try {
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            // The setVideoURI overload that takes headers is only public from Lollipop, so older
            // devices load the plain Uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                videoView.setVideoURI(video, headers);
            } else {
                videoView.setVideoURI(video);
            }
        } catch (Exception e) {
            // Any setup failure shows only a toast; the listeners below are still attached.
            Toast.makeText(VideoFullScreenActivity.this, "Error connecting", Toast.LENGTH_SHORT).show();
        }

        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts as soon as the player is prepared, and the spinner is hidden at
                // the same moment.
                progress.setVisibility(View.GONE);
                mediaPlayer = mp;
                videoView.start();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mediaPlayer = mp;
                // On the first error, the failing player is reset and the same Uri is reloaded
                // with headers on it. Returning true stops VideoView's own error handling. A second
                // error, or a reload that fails, returns false and leaves it to VideoView. retried
                // is never reset, so each activity instance gets one retry.
                if (!retried) {
                    retried = true;
                    try {
                        mp.reset();
                        // Loads the same Uri straight into the reset MediaPlayer, this time with
                        // the headers, and prepareAsync prepares it without blocking the UI
                        // thread.
                        mp.setDataSource(VideoFullScreenActivity.this, video, headers);
                        mp.prepareAsync();
                    } catch (IOException e) {
                        e.printStackTrace();
                        progress.setVisibility(View.GONE);
                        return false;
                    }
                    return true;
                }

                progress.setVisibility(View.GONE);
                return false;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up arrow only closes this screen; it does not open a parent activity.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a video that is playing is stopped; stopPlayback can throw IllegalStateException if
        // the player is in a bad state, and that is caught and printed.
        if (videoView != null && videoView.isPlaying()) {
            // Stop video when the activity is paused.
            try {
                videoView.stopPlayback();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
