package com.evrevio.services.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.evrevio.Accounts;
import com.evrevio.AppHost;
import com.evrevio.AppTest;
import com.evrevio.R;
import com.evrevio.activity.SearchActivity;
import com.evrevio.managers.UserDataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A push on the topic new_update brings the update dialog to the search screen, with the store link. */
public class EvrevioGcmListenerServiceTest extends AppTest {

    @Test
    public void newVersionPushShowsUpdateDialogWithStoreLink() throws Exception {
        UserDataManager.getInstance().setDataNull();
        Accounts.signedIn();

        // The mistake: a notice of the version already running shows nothing.
        push("3.2.8");
        Robolectric.buildActivity(SearchActivity.class).setup();
        assertNull(updateDialog());

        push("3.3.0");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        updateDialog().findViewById(R.id.item_settings_save_text).performClick();
        Intent store = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.evrevio", store.getDataString());
    }

    /** Delivers a push as the GCM stand-in does: the listener service started with "from" and the data. */
    private static void push(String version) {
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), EvrevioGcmListenerService.class)
                .putExtra("from", "/topics/new_update").putExtra("new_ver", version));
        AppHost.runServices();
    }

    private static Dialog updateDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView update = (TextView) d.findViewById(R.id.item_settings_save_text);
            if (d.isShowing() && update != null && update.getText().toString().equals(d.getContext().getString(R.string.update_update)))
                return d;
        }
        return null;
    }
}
