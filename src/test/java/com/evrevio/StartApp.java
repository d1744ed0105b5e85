package com.evrevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.evrevio.activity.GetAccessActivity;
import com.evrevio.activity.UserCreationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (scripts/start.sh): launches the app from its launcher as a phone would, runs
 * the services it starts, and prints and saves (target/screen.png) the screen that is shown.
 * With -Devrevio.data=DIR the app's files are kept in DIR between starts, as on a phone. With
 * -Devrevio.email=E -Devrevio.pass=P a new install first logs that user in, then starts again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        File data = new File(System.getProperty("evrevio.data", "target/app-data"));
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        copy(data, files);

        Activity shown = launch();
        String email = System.getProperty("evrevio.email", "");
        if (!email.isEmpty() && shown instanceof GetAccessActivity) {
            // The user logs in on the Login tab as a person would, then starts the app again.
            shown.findViewById(R.id.get_access_button).performClick();
            UserCreationActivity creation = (UserCreationActivity) AppHost.openNextActivity();
            View login = creation.getSupportFragmentManager().getFragments().get(0).getView();
            ((TextView) login.findViewById(R.id.edit_login_email)).setText(email);
            ((TextView) login.findViewById(R.id.edit_login_pass)).setText(System.getProperty("evrevio.pass", ""));
            login.findViewById(R.id.email_login_button).performClick();
            AppHost.waitFor(() -> creation.isFinishing() || ShadowToast.getLatestToast() != null, 20000);
            shown = creation;
            if (creation.isFinishing()) {
                while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
                shown = launch();
            } else {
                System.out.println("Login refused: " + ShadowToast.getTextOfLatestToast());
            }
        }

        View decor = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen shown: " + shown.getClass().getSimpleName() + " (picture: " + png.getPath() + ")");
        AppHost.stopServices();
        copy(files, data);
    }

    /**
     * Starts the launcher activity as a phone does (one that finishes in onCreate is neither started
     * nor resumed), runs the services, and shows the screen it opens: the latest one started, on
     * top of those started with it.
     */
    private static Activity launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000);
        Activity next = AppHost.openNextActivity();
        if (next == null) return controller.get();
        controller.pause().stop().destroy();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        return next;
    }

    private static void copy(File from, File to) throws Exception {
        if (!from.isDirectory()) return;
        to.mkdirs();
        for (File f : from.listFiles()) {
            File t = new File(to, f.getName());
            if (f.isDirectory()) copy(f, t);
            else java.nio.file.Files.copy(f.toPath(), t.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
