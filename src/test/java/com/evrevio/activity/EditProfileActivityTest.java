/*
 * Drives the profile editor, opened from the profile screen's floating button, through photo
 * picking, a refused back press, the field entries and the save dialog, and then reads the user
 * back from the server. pickPhoto uses chooser to open a grid slot's dialog and answers the
 * document request with a content URI whose stream is registered on the shadow content resolver.
 * row lays a RecyclerView out so that its child views exist to be clicked. Pending services are
 * run after the save, so the server already holds the new values when the fields and the stored
 * upload queue are checked.
 */
package com.evrevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evrevio.Accounts;
import com.evrevio.AppHost;
import com.evrevio.AppTest;
import com.evrevio.R;
import com.evrevio.Rest;
import com.evrevio.managers.UserDataManager;
import com.evrevio.model.UserData;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;

/** Edit the own profile from Profile's FAB and save it to the server. */
public class EditProfileActivityTest extends AppTest {

    @Test
    public void editedProfileAndPhotosReachTheServer() throws Exception {
        UserData me = Accounts.signedIn();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.act_profile_fab).performClick();
        EditProfileActivity edit = (EditProfileActivity) AppHost.openNextActivity();

        // Two picks fill slots 0 and 1, and deleting slot 0 leaves the second image alone in the
        // first place, which is why user_photo1 below holds an uploaded reference and user_photo2
        // is empty.
        pickPhoto(edit, 0, "content://media/external/images/1");
        pickPhoto(edit, 1, "content://media/external/images/2");
        chooser(edit, 0, "Delete photo");   // the second photo moves up to the first place

        // The mistake: leaving with no name; the screen stays, with a toast.
        edit.onBackPressed();
        assertEquals(edit.getString(R.string.name_cant_be_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        edit.mNameText.setText("Ana");
        edit.mAgeText.performClick();
        // DatePickerDialog months are zero-based, so updateDate(1990, 2, 5) is the 5th of March,
        // which the server is expected to hold as "5/03/1990".
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(1990, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the picker's callback on the main looper before the next field is touched.
        AppHost.idle();
        edit.findViewById(R.id.act_edit_profile_sex_female_parent).performClick();
        edit.mIdiomsText.performClick();
        Dialog langs = ShadowDialog.getLatestDialog();
        RecyclerView list = langs.findViewById(R.id.langs_recyclerview);
        // The languages dialog's list only has child views after row lays it out; the first row is
        // chosen, and the text it puts in the field is compared with user_languages below.
        row(list, 0).performClick();
        langs.findViewById(R.id.aceptarLanguages).performClick();
        edit.findViewById(R.id.act_edit_profile_more_info_header).performClick();
        edit.mHobbysText.setText("chess");
        edit.mDescriptionText.setText("hello there");

        // With a name set, back now shows the save dialog instead of the toast, and tapping its
        // save item finishes the screen.
        edit.onBackPressed();
        Dialog save = ShadowDialog.getLatestDialog();
        save.findViewById(R.id.item_settings_save_text).performClick();
        assertTrue(edit.isFinishing());
        // The save is sent by service work, so the services must run before the user is read from
        // the server.
        AppHost.runServices();

        JsonObject user = Rest.user(me.id_user);
        assertEquals("Ana", user.get("user_name").getAsString());
        assertEquals("5/03/1990", user.get("user_bday").getAsString());
        // The female option is expected to be stored as sex 1.
        assertEquals(1, user.get("user_sex").getAsInt());
        assertEquals(edit.mIdiomsText.getText().toString(), user.get("user_languages").getAsString());
        assertFalse(user.get("user_languages").getAsString().isEmpty());
        assertEquals("chess", user.get("user_afic").getAsString());
        assertEquals("hello there", user.get("user_description").getAsString());
        // Only the presence of an uploaded reference is checked, not its exact value.
        assertTrue(user.get("user_photo1").getAsString().contains("url="));
        assertEquals("", user.get("user_photo2").getAsString());
        // Uploaded, the photos leave the stored queue, so that a later save doesn't send them again.
        assertEquals("[]", UserDataManager.getInstance().getUserDataFromFile(edit).photosToupload.toString());
    }

    /** Chooses an item of the photo chooser that a tap on a grid slot opens. */
    private static void chooser(EditProfileActivity edit, int slot, String item) {
        // Tapping the slot's photo view opens an AlertDialog; each list item is compared with the
        // wanted text and the matching position is clicked, so a text with no match clicks
        // nothing. idle then lets the choice's follow-up run.
        RecyclerView grid = edit.findViewById(R.id.act_edit_profile_photo_recycler);
        row(grid, slot).findViewById(R.id.photo_profile).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < chooser.getListView().getCount(); i++)
            if (item.equals(chooser.getListView().getItemAtPosition(i)))
                chooser.getListView().performItemClick(null, i, i);
        AppHost.idle();
    }

    /** A list's row as it is laid out on the screen. */
    static View row(RecyclerView list, int position) {
        // Measuring with exact specs and laying out at 1000 by 2000 pixels makes the RecyclerView
        // create its children; getChildAt counts the laid-out children from the top and returns
        // null past the last one.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }

    /** Picks an image from the documents for a grid slot, as the chooser and the picker return it. */
    private static void pickPhoto(EditProfileActivity edit, int slot, String uri) {
        chooser(edit, slot, "Documents");
        // The Documents item starts a GET_CONTENT request for a result, which the test takes from
        // the shadow and checks before answering it.
        Intent asked = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        // The registered stream lets the app read bytes for the URI; they are the text "image "
        // plus the URI, not real image data.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(Uri.parse(uri), new ByteArrayInputStream(("image " + uri).getBytes()));
        // The answer goes back as RESULT_OK with the URI as the intent's data, as a document
        // picker returns it.
        shadowOf(edit).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
    }
}
