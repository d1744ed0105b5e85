package com.evrevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.evrevio.Accounts;
import com.evrevio.AppHost;
import com.evrevio.AppTest;
import com.evrevio.R;
import com.evrevio.Rest;
import com.evrevio.camera.CameraActivity;
import com.evrevio.camera.VideoRecorderActivity;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.managers.MomentListManager;
import com.evrevio.managers.UserDataManager;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.model.Moments;
import com.evrevio.model.UserData;
import com.evrevio.services.gcm.RegistrationIntentService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The FAB "moment", the capture screens, the preview and publishing to the server. */
public class CreateMomentActivityTest extends AppTest {

    @Test
    public void photoMomentWithAnEmptyCaptionIsPublished() throws Exception {
        UserDataManager.getInstance().setDataNull();
        UserData me = Accounts.signedIn();
        grant(Manifest.permission.ACCESS_FINE_LOCATION);

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        search.findViewById(R.id.fab1).performClick();
        CreateMomentActivity create = (CreateMomentActivity) AppHost.openNextActivity();

        // The camera opens; its switch asks for the video recorder, whose switch asks for the camera again.
        assertTrue(AppHost.waitFor(() -> shadowOf(create).peekNextStartedActivityForResult() != null, 5000));
        capture(create, CameraActivity.class, R.id.camera_switch);
        capture(create, VideoRecorderActivity.class, R.id.video_switch);
        takePhoto(create);

        // The caption is left empty: the moment goes out without one.
        shadowOf(create).clickMenuItem(R.id.cwac_cam2_ok);
        assertTrue(AppHost.waitFor(create::isFinishing, 20000));
        assertEquals(create.getString(R.string.moment_publicado_exito), ShadowToast.getTextOfLatestToast());
        JsonObject published = null;
        for (JsonElement m : new JsonParser().parse(Rest.moments(me.id_user)).getAsJsonObject()
                .getAsJsonObject("_embedded").getAsJsonArray("moments"))
            if (m.getAsJsonObject().get("user_id").getAsString().equals(me.id_user)) published = m.getAsJsonObject();
        assertEquals("", published.get("caption").getAsString());
    }

    @Test
    public void cameraDeniedBeforeIsAskedForOnceAndOpensWhenGranted() throws Exception {
        Accounts.signedIn();
        Application app = RuntimeEnvironment.getApplication();
        // The camera was denied before: the screen asks for it once and stays open for the answer.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        CreateMomentActivity create = Robolectric.buildActivity(CreateMomentActivity.class).setup().get();
        assertFalse(create.isFinishing());
        shadowOf(create).getNextStartedActivityForResult();   // the system's permission screen
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        create.onRequestPermissionsResult(1442, EvrevioConstants.CAM_PERMS, new int[]{PackageManager.PERMISSION_GRANTED});
        takePhoto(create);
    }

    @Test
    public void uploadEndingWhileAwayClosesTheScreen() throws Exception {
        Accounts.signedIn();
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<CreateMomentActivity> controller = Robolectric.buildActivity(CreateMomentActivity.class).setup();
        takePhoto(controller.get());
        shadowOf(controller.get()).clickMenuItem(R.id.cwac_cam2_ok);
        AppHost.idle();
        // The user leaves while the moment uploads and comes back after it is done.
        controller.pause().stop();
        AppHost.runServices();
        controller.start().resume();
        assertTrue(controller.get().isFinishing());
        assertEquals(controller.get().getString(R.string.moment_publicado_exito), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedLocationFreesTheScreenToLeave() throws Exception {
        Accounts.signedIn();
        grant();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        CreateMomentActivity create = Robolectric.buildActivity(CreateMomentActivity.class).setup().get();
        takePhoto(create);
        shadowOf(create).clickMenuItem(R.id.cwac_cam2_ok);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The location is denied: the screen is free again.
        create.onRequestPermissionsResult(1440, EvrevioConstants.LOCATION_PERMS, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(progress.isShowing());
        // Back, and back again while the screen closes.
        create.onBackPressed();
        create.onBackPressed();
        assertTrue(create.isFinishing());
    }

    /** Camera and storage granted, with these too, and a known place. */
    private static void grant(String... more) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).grantPermissions(more);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4);
        here.setLongitude(-3.7);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Stands in for the picture the camera takes (Robolectric has no camera): the file and the result it returns. */
    private static void takePhoto(CreateMomentActivity create) throws Exception {
        assertTrue(AppHost.waitFor(() -> shadowOf(create).peekNextStartedActivityForResult() != null, 5000));
        Intent photo = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), photo.getComponent().getClassName());
        File out = (File) photo.getSerializableExtra("output");
        Files.write(out.toPath(), Rest.jpeg());
        shadowOf(create).receiveResult(photo, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)).putExtra("thumb_rect", "8 0 56 48"));
    }

    @Test
    public void aMomentTheServerRefusesWaitsWithItsImageThroughEachResend() throws Exception {
        UserDataManager.getInstance().setDataNull();
        UserData me = Accounts.signedIn();
        Application app = RuntimeEnvironment.getApplication();
        // A request the app was still writing when it ended is left for a later resend.
        File cut = new File(EvrevioUtils.getInstance().getPendingDirPath(app), "1.json");
        Files.write(cut.toPath(), "{\"endpoint\":\"mom".getBytes());
        service("resend_pending");
        assertTrue(cut.delete());

        // The server no longer has the account: the moment waits, its image named by its time.
        Rest.send("DELETE", "users/" + me.id_user, null);
        Moments.Moment mom = new Moments.Moment();
        mom.time_milis = System.currentTimeMillis();
        MomentListManager.getInstance().addMomentToList(mom, app);
        Files.write(EvrevioUtils.getInstance().getOutputMediaFile().toPath(), Rest.jpeg());
        service("publicar_moment");
        File image = new File(EvrevioUtils.getInstance().getPendingDirPath(app), mom.time_milis + ".jpg");
        assertTrue(image.length() > 0);
        // Resent and refused again, it keeps its image.
        service("resend_pending");
        assertTrue(image.length() > 0);
    }

    private static void service(String action) {
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), RegistrationIntentService.class)
                .setAction(action).putExtra("caption", "").putExtra("thumb_rect", ""));
        AppHost.runServices();
    }

    /** Opens the capture screen the create screen asked for, taps its switch button and hands its result back. */
    private static void capture(CreateMomentActivity create, Class<? extends Activity> screen, int switchId) {
        Intent request = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), request.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(screen, request).setup().get();
        shown.findViewById(switchId).performClick();
        shadowOf(create).receiveResult(request, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
    }
}
