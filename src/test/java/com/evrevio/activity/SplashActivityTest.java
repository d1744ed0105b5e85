package com.evrevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evrevio.AppHost;
import com.evrevio.AppTest;
import com.evrevio.Accounts;
import com.evrevio.Rest;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.managers.UserDataManager;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.model.UserData;
import com.evrevio.services.EvrevioService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

/** The start from the launcher, for a new install and for a registered user. */
public class SplashActivityTest extends AppTest {

    @Test
    public void newInstallGetsAccessARegisteredUserGetsEditProfileOrSearch() throws Exception {
        // It finishes in onCreate, so Android neither starts nor resumes it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertEquals("[GetAccessActivity]", startedActivities());
        assertTrue(splash.isFinishing());

        // A signed-in email user has no sex, birthday or photo yet: Edit Profile over Search.
        UserData user = Accounts.signedIn();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.clearStartedServices();
        ActivityController<SplashActivity> second = Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(app.getAllStartedServices().stream()
                .anyMatch(i -> EvrevioService.class.getName().equals(i.getComponent().getClassName())));
        AppHost.waitFor(() -> app.peekNextStartedActivity() != null, 20000);
        assertEquals("[SearchActivity, SearchActivity, ProfileActivity, EditProfileActivity]", startedActivities());
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();

        // Once the profile is complete on the server, the next start opens Search alone.
        Rest.putUser(user.id_user, "{\"user_sex\":1,\"user_bday\":\"31/01/1990\",\"user_languages\":\"es\","
                + "\"user_name\":\"Ana\",\"user_photo1\":\"" + EvrevioConstants.USER_AVATAR_BASEURL + "a.png\"}");
        // The user leaves before the check answers: the answer still moves it on.
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop();
        AppHost.waitFor(() -> app.peekNextStartedActivity() != null, 20000);
        assertEquals("[SearchActivity]", startedActivities());
    }

    @Test
    public void aBrokenUserDataFileStartsAsANewInstallAndKeysAreStoredOverIt() throws Exception {
        Files.write(new File(EvrevioUtils.getInstance().getFileBaseDirPath(RuntimeEnvironment.getApplication()), "UserData.json").toPath(),
                "{\"id_user\":\"12".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(SplashActivity.class).create();
        assertEquals("[GetAccessActivity]", startedActivities());

        HashMap<String, String> keys = new HashMap<>();
        keys.put("user_name", "Ana");
        UserDataManager.getInstance().updateUserDataKeys(keys, RuntimeEnvironment.getApplication());
        assertEquals("Ana", UserDataManager.getInstance().getUserDataFromFile(RuntimeEnvironment.getApplication()).user_name);
    }

    /** The activities started since the last call, in the order they were started (Robolectric hands the latest first). */
    static String startedActivities() {
        java.util.List<String> names = new java.util.ArrayList<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            names.add(0, next.getComponent().getShortClassName().replace(".activity.", ""));
        return names.toString();
    }
}
