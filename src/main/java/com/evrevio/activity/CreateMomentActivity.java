/*
 * Builds and publishes a "moment" (a photo or short video with a caption) and shows a preview card
 * of the current user's post. On start it checks camera permission and opens the capture screen
 * through an EventBus round trip. The captured media comes back through onActivityResult, which
 * fills the preview and stores the crop rectangle. Confirming the menu action gets a location
 * (asking for permission and connecting the Google client if needed) and then calls sendMoment.
 * sendMoment starts the upload service and adds a local copy to the moment list. A local broadcast
 * carrying the service's outcome closes the progress dialog, patches the stored moment, shows a
 * toast and finishes the activity.
 */
package com.evrevio.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evrevio.R;
import com.evrevio.camera.CameraActivity;
import com.evrevio.camera.FlashMode;
import com.evrevio.camera.VideoRecorderActivity;
import com.evrevio.managers.MomentListManager;
import com.evrevio.managers.UserDataManager;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.model.Moments;
import com.evrevio.model.UserData;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.presenters.FilterPresenter;
import com.evrevio.services.gcm.RegistrationIntentService;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class CreateMomentActivity extends LocationBaseActivity {
    private static final int REQUEST_PORTRAIT_PHOTO = 1337;
    private static final int REQUEST_PORTRAIT_VIDEO = 1338;
    /**
     * Flash modes offered by the photo capture screen, in this order.
     */
    private static final FlashMode[] FLASH_MODES = new FlashMode[]{
            FlashMode.ALWAYS,
            FlashMode.OFF,
            FlashMode.AUTO};
    private EditText caption;
    private ImageView momentImageView;
    private ImageButton videoPlayBtn;
    private ProgressDialog progressDialog;
    /**
     * Stays true until the first capture result arrives. onStart runs again each time the camera
     * screen returns, so clearing this flag stops the camera from being relaunched in a loop.
     */
    private boolean needsToLoadCam = true;
    /**
     * Caption saved by updateLocation while it waits for a location or a permission answer. Later
     * read by onConnected and by the LOCATION_REQUEST permission result.
     */
    private CharSequence mChars;
    /**
     * Crop rectangle string returned by the capture screen under "thumb_rect" and forwarded to the
     * upload service. It stays null until a capture succeeds.
     */
    private String rectThumb;
    /**
     * Set from the request code of the last successful capture. It decides which capture screen
     * "retry" reopens, which view type the local moment gets and the "is_video" extra.
     */
    private boolean isVideo = false;
    private ImageView avatarView;
    private BroadcastReceiver mBcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isCreateMomAct = true;
        setContentViewCustom(R.layout.act_create_moment);

        setToolbar();
        startGoogleApi();

        momentImageView = (ImageView) findViewById(R.id.item_search_moment_image);
        avatarView = (ImageView) findViewById(R.id.item_search_moment_people_avatar);
        videoPlayBtn = (ImageButton) findViewById(R.id.video_play_btn);
        ((TextView) findViewById(R.id.item_search_moment_people_name)).setText(getUserName());
        ((TextView) findViewById(R.id.item_search_moment_time_text)).setText(getTime());
        ((TextView) findViewById(R.id.item_search_moment_distance_text)).setText("0m");
        ((TextView) findViewById(R.id.item_search_moment_idioms_text)).setText(getUserLangs());
        caption = (EditText) findViewById(R.id.item_search_moment_coment);
        // Gets the upload result for the "publicar_moment" action. It is registered here and
        // unregistered in onDestroy, so a result that arrives while the user is away is not lost.
        mBcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelDialog();
                // The dialog is dismissed for any broadcast, but only a "publicar_moment" action
                // updates the list and finishes the activity.
                if ("publicar_moment".equals(intent.getAction())) {
                    if (intent.getBooleanExtra("result", false)) {
                        // On success, the moment at index 0 of the stored list gets the server id,
                        // media and URL from the extras, and the list is saved again.
                        Moments moms = MomentListManager.getInstance().getMomentList(context);
                        Moments.Moment mom = moms.moments.get(0);
                        mom.id = intent.getStringExtra("mom_id");
                        mom.content = intent.getStringExtra("mom_media");
                        mom.media_url = intent.getStringExtra("mom_url");
                        MomentListManager.getInstance().updateMomentList(moms, context);
                        Toast.makeText(context, R.string.moment_publicado_exito, Toast.LENGTH_LONG).show();
                    } else if (!intent.getBooleanExtra("saved", false)) {
                        Toast.makeText(context, R.string.moment_publicado_fallo, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, R.string.moment_publicado_fallo_guardado, Toast.LENGTH_LONG).show();
                    }
                    finish();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mBcastReceiver, new IntentFilter("publicar_moment"));
    }

    public void showDialog() {
        // Indeterminate and not cancelable, so the user cannot back out while the upload is
        // running. cancelDialog dismisses it when the broadcast arrives.
        progressDialog = ProgressDialog.show(this, null,
                getString(R.string.publicando_moment),
                true);
        progressDialog.setCancelable(false);
    }

    public void cancelDialog() {
        progressDialog.dismiss();
    }

    /**
     * Returns the current wall-clock time in the default time zone, formatted in the locale's
     * short time style (for example "3:45 PM" in a US locale). It is used as the preview card's
     * timestamp.
     */
    private String getTime() {
        Date currentLocalTime = Calendar.getInstance(TimeZone.getDefault()).getTime();
        DateFormat df = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        df.setTimeZone(TimeZone.getDefault());
        return df.format(currentLocalTime);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.clear();
        // Replaces any inherited items with just the confirm menu, which offers retry and ok.
        getMenuInflater().inflate(R.menu.cwac_cam2_confirm, menu);

        return (true);
    }

    @Override
    public void requestFilterDialog() {
        FilterPresenter filterPresenter = new FilterPresenter(CreateMomentActivity.this);

        // The inherited pager's page at index 2 gets the channel filter; every other page gets the
        // sex/age filter.
        if (viewPager.getCurrentItem() != 2) {
            filterPresenter.showSexAgeFilter();
        } else {
            filterPresenter.showChannelFilter();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Retry reopens whichever capture screen produced the current media.
            case R.id.cwac_cam2_retry:
                if (isVideo) {
                    startVideoActivity();
                } else {
                    startPictureActivity();
                }
                break;
            case R.id.cwac_cam2_ok:
                // The dialog stays up until the receiver gets the upload result. updateLocation
                // may send at once or only after a location fix arrives.
                showDialog();
                updateLocation(caption.getText());
                break;
        }

        return (super.onOptionsItemSelected(item));
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes memory pressure on to Glide so it can trim its caches.
        Glide.with(this).onTrimMemory(level);
    }

    @Override
    @SuppressLint("NewApi")
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so the onEventMainThread handlers only
        // fire while the activity is visible.
        EventBus.getDefault().register(this);


        // checkCamPermissions asks for the camera itself when it is missing; the CAM_REQUEST result then
        // opens it.
        if (checkCamPermissions() && needsToLoadCam) {
            capturePortraitRFC();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setProfileHeaderAvatar(avatarView);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBcastReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // An empty result array (the request was interrupted) closes the activity, whatever the
        // request code.
        if (grantResults.length == 0) {
            finish();
        } else {
            switch (requestCode) {
                // A granted location retries updateLocation with the saved caption; a denied one
                // closes the progress dialog, so the user can confirm again.
                case EvrevioConstants.LOCATION_REQUEST:
                    if (mChars != null) {
                        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            updateLocation(mChars);
                        } else {
                            cancelDialog();
                        }
                    }
                    break;
                case EvrevioConstants.WRITE_REQUEST:
                    if ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && needsToLoadCam) {
                        capturePortraitRFC();
                    }
                    break;
                case EvrevioConstants.CAM_REQUEST:
                    if ((grantResults[0] == PackageManager.PERMISSION_GRANTED) && needsToLoadCam) {
                        capturePortraitRFC();
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * The photo goes to a fresh output file from EvrevioUtils. The result comes back to
     * onActivityResult with REQUEST_PORTRAIT_PHOTO.
     */
    protected void startPictureActivity() {
        Intent i = new CameraActivity.IntentBuilder(this)
                .to(EvrevioUtils.getInstance().getOutputMediaFile())
                .flashModes(FLASH_MODES)
                .allowSwitchFlashMode()
                .debug()
                .debugSavePreviewFrame()
                .updateMediaStore()
                .build();

        startActivityForResult(i, REQUEST_PORTRAIT_PHOTO);
    }

    protected void startVideoActivity() {
        // High-quality recording with a 15000 duration limit, written to the video output file.
        // The result arrives with REQUEST_PORTRAIT_VIDEO.
        Intent i = new VideoRecorderActivity.IntentBuilder(this)
                .quality(VideoRecorderActivity.Quality.HIGH)
                .durationLimit(15000)
                .to(EvrevioUtils.getInstance().getOutputVideoFile())
                .debug()
                .updateMediaStore()
                .build();

        startActivityForResult(i, REQUEST_PORTRAIT_VIDEO);
    }

    /**
     * Runs on the main thread after InitVideoThread posts its event, so the activity launch
     * happens on the UI thread.
     */
    public void onEventMainThread(InitVideoCompletedEvent event) {
        startVideoActivity();
    }

    /**
     * Starts a thread whose only job is to post InitVideoCompletedEvent. EventBus hands it back to
     * the main-thread handler above.
     */
    private void captureVideoRFC() {

        new InitVideoThread().start();
    }

    public void onEventMainThread(InitCaptureCompletedEvent event) {
        startPictureActivity();
    }


    /**
     * Called from onStart and the permission callbacks. The capture screen opens later, on the
     * main thread, when InitCaptureCompletedEvent is delivered.
     */
    private void capturePortraitRFC() {

        new InitCaptureThread().start();
    }

    /**
     * Marker events with no data. Their type alone picks which onEventMainThread overload runs.
     */
    private static class InitVideoCompletedEvent {
        // no-op
    }

    private static class InitCaptureCompletedEvent {
        // no-op
    }

    /**
     * On API 22 and below it always returns true. On newer versions it returns the current CAMERA
     * grant and, when the permission is missing, also starts a CAM_REQUEST request, either directly or
     * after an explanation dialog when no rationale is to be shown.
     */
    private boolean checkCamPermissions() {
        int cameraPermission;
        boolean shouldShowRationale = true;
        boolean hasCameraPermission = true;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            cameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
            hasCameraPermission = (cameraPermission == PackageManager.PERMISSION_GRANTED);
            if ((!hasCameraPermission)) {
                shouldShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
                if (!shouldShowRationale) {
                    EvrevioUtils.getInstance().showMessageOKCancel(getString(R.string.cam_permission_needed), new DialogInterface.OnClickListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            requestPermissions(EvrevioConstants.CAM_PERMS, EvrevioConstants.CAM_REQUEST);
                        }
                    }, CreateMomentActivity.this);
                } else {
                    requestPermissions(EvrevioConstants.CAM_PERMS, EvrevioConstants.CAM_REQUEST);
                }
            }
        }

        return hasCameraPermission;

    }

    private static class InitCaptureThread extends Thread {
        @Override
        public void run() {
            EventBus.getDefault().post(new InitCaptureCompletedEvent());
        }
    }

    private static class InitVideoThread extends Thread {
        @Override
        public void run() {
            EventBus.getDefault().post(new InitVideoCompletedEvent());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result, including a cancel, counts as a capture attempt, so onStart will not reopen
        // the camera again.
        needsToLoadCam = false;
        if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel with no data closes the activity. A cancel with data can switch modes
            // through "toggle_cam_video": 1413 opens the video recorder and 1414 opens the photo
            // camera. Any other value leaves the screen as it is.
            if (data == null) {
                finish();
            } else {
                if (data.getIntExtra("toggle_cam_video", 0) == 1413) {
                    startVideoActivity();
                } else if (data.getIntExtra("toggle_cam_video", 0) == 1414) {
                    startPictureActivity();
                }
            }
        } else {
            switch (requestCode) {
                case REQUEST_PORTRAIT_PHOTO:
                case REQUEST_PORTRAIT_VIDEO:
                    isVideo = (requestCode == REQUEST_PORTRAIT_VIDEO);
                    if (isVideo) {
                        // For videos the play button opens the file from getVideoFileToSend in
                        // VideoFullScreenActivity. The preview image still comes from
                        // data.getData() below.
                        videoPlayBtn.setVisibility(View.VISIBLE);
                        videoPlayBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Uri uri = Uri.fromFile(EvrevioUtils.getInstance().getVideoFileToSend());
                                Intent in = new Intent(CreateMomentActivity.this, VideoFullScreenActivity.class);
                                in.setData(uri);
                                startActivity(in);
                            }
                        });
                    }
                    try {
                        // Decodes the returned URI into a bitmap for the preview. If it throws an
                        // IOException, the error is only printed, and rectThumb is not updated.
                        Bitmap bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                        momentImageView.setImageBitmap(bmp);
                        rectThumb = data.getExtras().getString("thumb_rect");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    @SuppressLint("NewApi")
    protected void updateLocation(CharSequence chars) {
        // With a known location that needs no refresh, the moment is sent at once. Otherwise the
        // caption is saved and sending waits for onConnected.
        if (mLastLocation != null && !shouldUpdateLocation()) {
            sendMoment(chars);
        } else {
            mChars = chars;
            int fineLocationPermission;
            boolean hasFineLocationPermission = true;
            boolean shouldShowFineLocationRationale = true;
            // Before API 23, hasFineLocationPermission stays true and the client is started
            // directly. On newer versions a missing grant requests LOCATION_REQUEST, and that callback
            // calls this method again.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                fineLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                hasFineLocationPermission = (fineLocationPermission == PackageManager.PERMISSION_GRANTED);
                if ((!hasFineLocationPermission)) {
                    shouldShowFineLocationRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
                    if (!shouldShowFineLocationRationale) {
                        EvrevioUtils.getInstance().showMessageOKCancel(getString(R.string.location_permissions_needed), new DialogInterface.OnClickListener() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                requestPermissions(EvrevioConstants.LOCATION_PERMS, EvrevioConstants.LOCATION_REQUEST);
                            }
                        }, CreateMomentActivity.this);
                    } else {
                        requestPermissions(EvrevioConstants.LOCATION_PERMS, EvrevioConstants.LOCATION_REQUEST);
                    }
                }
            }
            if (hasFineLocationPermission) {
                initGoogleClient();
                // Connects only if not yet connected. onConnected then sends the moment once
                // mLastLocation is set.
                if (!mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
                createLocationRequest();
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        super.onConnected(bundle);
        // Sends with the caption saved by updateLocation. If no location is known yet, nothing is
        // sent from here.
        if (mLastLocation != null) {
            sendMoment(mChars);
        }
    }

    private void sendMoment(CharSequence chars) {
        // Starts the upload in the background service with the trimmed caption, the crop rectangle
        // and the media type. The service's result comes back as the "publicar_moment" broadcast.
        Intent in = new Intent(this, RegistrationIntentService.class);
        in.setAction("publicar_moment");
        in.putExtra("caption", chars.toString().trim());
        in.putExtra("thumb_rect", rectThumb);
        in.putExtra("is_video", isVideo);
        startService(in);

        UserData data = UserDataManager.getInstance().getUserData(this);
        // A local placeholder with an empty id and content, which the receiver fills in after a
        // successful upload.
        Moments.Moment mom = new Moments.Moment();
        mom.caption = chars.toString().trim();
        mom.content = "";
        mom.distance = "0m";
        mom.id = "";
        mom.user_sex = data.user_sex;
        mom.userName = data.user_name;
        mom.languages = data.user_languages;
        // The view type starts at 10 for an empty caption or 9 for a non-empty one, and a video
        // adds 10. For example, a captioned video gives 19 and an uncaptioned photo gives 10.
        if (TextUtils.isEmpty(chars)) {
            mom.mViewType = EvrevioConstants.USER_OWN_MOMENT_NO_CAP;
        } else {
            mom.mViewType = EvrevioConstants.USER_OWN_MOMENT;
        }
        if (isVideo) {
            mom.mViewType += 10;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        mom.time_milis = cal.getTimeInMillis();
        mom.normalizedDate = normalizeDate(mom.time_milis);
        // presc_date is exactly one calendar day after time_milis.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        mom.presc_date = cal.getTimeInMillis();
        mom.user_jid = data.user_jid;
        mom.user_id = data.id_user;
        mom.userAvatar = data.user_photo1;
        MomentListManager.getInstance().addMomentToList(mom, this);

    }

    /**
     * Formats a timestamp as a short locale time, in the same style as getTime.
     */
    private String normalizeDate(long timemillis) {

        Calendar c = new GregorianCalendar(Locale.getDefault());
        c.setTimeInMillis(timemillis);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        return timeFormat.format(c.getTime());

    }
}
