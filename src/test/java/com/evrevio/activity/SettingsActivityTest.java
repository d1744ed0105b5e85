/*
 * Robolectric tests of SettingsActivity, opened from SearchActivity's navigation drawer through
 * openSettings. One test walks through notification and search choices, unblocking a user, saving
 * through the dialog that Back shows, and deleting the account after the screen is paused. Another
 * test writes each combination of the stored notification files and checks the four checkboxes. A
 * third test checks that a deletion the server rejects leaves the screen open with an error toast.
 */
package com.evrevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.evrevio.Accounts;
import com.evrevio.AppHost;
import com.evrevio.AppTest;
import com.evrevio.R;
import com.evrevio.Rest;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.model.EvrevioNotifs;
import com.evrevio.model.UserData;
import com.evrevio.services.gcm.RegistrationIntentService;
import com.evrevio.sharedprefs.SharedPrefManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/** Settings from the drawer: notifications, search preferences, unblocking, deleting the account. */
public class SettingsActivityTest extends AppTest {

    @Test
    public void settingsAreSavedUsersUnblockedAndTheAccountDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The account to block is signed in first and the viewer last, so the viewer is the active
        // account.
        UserData blocked = Accounts.signedIn();
        UserData me = Accounts.signedIn();
        // The cast makes putExtra store user_id through its CharSequence overload. The block is
        // placed through the service before any screen reads the list of blocked users.
        app.startService(new Intent(app, RegistrationIntentService.class).setAction("block_user_moms")
                .putExtra("user_id", (CharSequence) blocked.id_user));
        AppHost.runServices();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();

        SettingsActivity settings = openSettings(search);
        settings.findViewById(R.id.act_settings_notification_header).performClick();
        // Only the strangers' silence box is changed. The reopened screen checks that the channel
        // box stayed clear.
        settings.mUnknowSilentCheck.performClick();   // strangers only
        settings.hideAcceptButton();
        settings.findViewById(R.id.act_settings_searchpref_header).performClick();
        settings.findViewById(R.id.item_settings_searchpref_sex_female_parent).performClick();
        // A change after the Accept button was hidden shows it again.
        assertNotNull(ReflectionHelpers.<Menu>getField(settings, "mMenu").findItem(0));
        settings.findViewById(R.id.act_settings_privacidad_header).performClick();
        RecyclerView blocks = settings.mUserBlockRecycler;
        // The blocked account is the only row, so row 0 is its unblock button. The confirmation
        // dialog then sends the unblock.
        EditProfileActivityTest.row(blocks, 0).findViewById(R.id.item_settings_user_block_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.item_settings_save_text).performClick();
        AppHost.runServices();
        // The server's block list for the viewer comes back as an empty "bloqueos" array.
        assertTrue(Rest.send("GET", "bloqueos?userId=" + me.id_user, null).contains("\"bloqueos\":[]"));

        // The mistake: Back with unsaved changes asks first instead of leaving.
        settings.onBackPressed();
        assertFalse(settings.isFinishing());
        Dialog save = ShadowDialog.getLatestDialog();
        save.findViewById(R.id.item_settings_save_text).performClick();
        assertTrue(settings.isFinishing());
        assertTrue(EvrevioUtils.getInstance().getNotifications(new File(EvrevioUtils.getInstance().getFileBaseDirPath(app), "PeopleNotifs.json")).notifsSilenced);
        // Choosing the female option is stored as sex mode 1.
        assertEquals(1, new SharedPrefManager(app).getFilterData().mSexMode);

        settings = openSettings(search);
        settings.findViewById(R.id.act_settings_notification_header).performClick();
        assertTrue(settings.mUnknowSilentCheck.isChecked());
        assertFalse(settings.mChannelSilentCheck.isChecked());
        settings.findViewById(R.id.act_settings_cuenta_header).performClick();
        // The account section's email text starts the deletion, and the confirmation sends it.
        settings.findViewById(R.id.item_settings_cuenta_email_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.item_settings_save_text).performClick();
        // The user leaves before the server answers: the answer still signs the app out.
        new Instrumentation().callActivityOnPause(settings);
        AppHost.runServices();
        // Once the account is deleted, asking the server for the user throws an IOException.
        assertThrows(IOException.class, () -> Rest.user(me.id_user));
        assertTrue(settings.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedNotificationChoicesAreShown() {
        Application app = RuntimeEnvironment.getApplication();
        String dir = EvrevioUtils.getInstance().getFileBaseDirPath(app);
        // Bit 1 silenced, bit 2 canceled: channels and strangers.
        for (int[] stored : new int[][]{{3, 0}, {3, 1}, {0, 3}}) {
            EvrevioNotifs group = notifs(stored[0]), people = notifs(stored[1]);
            EvrevioUtils.getInstance().updateFile(group, new File(dir, "ChannelsNotifs.json"));
            EvrevioUtils.getInstance().updateFile(people, new File(dir, "PeopleNotifs.json"));
            // A fresh activity is built for each pair, so it reads the files just written.
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.findViewById(R.id.act_settings_notification_header).performClick();
            assertEquals(group.notifsSilenced, settings.mChannelSilentCheck.isChecked());
            assertEquals(group.notifsCanceled, settings.mChannelCancelCheck.isChecked());
            assertEquals(people.notifsSilenced, settings.mUnknowSilentCheck.isChecked());
            assertEquals(people.notifsCanceled, settings.mUnknowCancelCheck.isChecked());
        }
    }

    /**
     * Bit 1 maps to silenced and bit 2 to canceled. For example, 3 sets both, 1 sets only
     * silenced, and 0 sets neither.
     */
    private static EvrevioNotifs notifs(int bits) {
        EvrevioNotifs notifs = new EvrevioNotifs();
        notifs.notifsSilenced = (bits & 1) != 0;
        notifs.notifsCanceled = (bits & 2) != 0;
        return notifs;
    }

    @Test
    public void aDeletionTheServerAnswersWithAnErrorIsNotShownAsDone() throws Exception {
        UserData me = Accounts.signedIn();
        // Deleting the account directly on the server first makes the app's own deletion request
        // fail.
        Rest.send("DELETE", "users/" + me.id_user, null);   // the server no longer knows the account: 404
        SettingsActivity settings = openSettings(Robolectric.buildActivity(SearchActivity.class).setup().get());
        settings.findViewById(R.id.act_settings_cuenta_header).performClick();
        settings.findViewById(R.id.item_settings_cuenta_email_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.item_settings_save_text).performClick();
        AppHost.runServices();
        // After the error the screen stays open and no sign-out happens.
        assertFalse(settings.isFinishing());
        assertEquals(settings.getString(R.string.toast_error_canceling_account), ShadowToast.getTextOfLatestToast());
    }

    private static SettingsActivity openSettings(SearchActivity search) {
        NavigationView drawer = search.findViewById(R.id.nav_view);
        // performIdentifierAction runs the drawer's handler for the settings item. Running the
        // services and then opening the next started activity hands back the SettingsActivity it
        // launched.
        drawer.getMenu().performIdentifierAction(R.id.configuracion, 0);
        AppHost.runServices();
        return (SettingsActivity) AppHost.openNextActivity();
    }
}
