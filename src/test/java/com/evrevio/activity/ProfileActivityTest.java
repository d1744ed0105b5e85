/*
 * Signs in two accounts at the same random place, so that the second account's people search finds
 * the first, and opens both the other user's profile from its search card and the own profile from
 * the drawer avatar. The first account's details reach the server through the update_user service,
 * while the second's photo addresses are only stored locally. The test then checks the detail
 * cards, the map fragment, the photo pager, that photos survive a pause and resume, and the
 * double-tap toggle of the details. row is the one from EditProfileActivityTest.
 */
package com.evrevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrevio.Accounts;
import com.evrevio.AppHost;
import com.evrevio.AppTest;
import com.evrevio.R;
import com.evrevio.Rest;
import com.evrevio.adapters.PeopleSearchAdapter;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.managers.UserDataManager;
import com.evrevio.model.UserData;
import com.evrevio.services.gcm.RegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** A profile seen from a people card (another user's) and from the drawer avatar (the own one). */
public class ProfileActivityTest extends AppTest {

    @Test
    public void profilesShowTheirDetailsPhotosAndMap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Latitude falls in [10, 70) and longitude in [0, 60); both accounts get the same pair.
        double lat = 10 + Math.random() * 60, lon = Math.random() * 60;
        UserData other = Accounts.signedIn();
        other.user_name = "Bea";
        other.user_sex = 1;
        other.user_afic = "tennis";
        other.user_lat = lat;
        other.user_lon = lon;
        UserDataManager.getInstance().updateUserDataFromProf(other, app);
        // update_user sends the first account's details, and runServices runs it before the second
        // account signs in.
        app.startService(new Intent(app, RegistrationIntentService.class).setAction("update_user"));
        AppHost.runServices();

        UserData me = Accounts.signedIn();
        me.user_name = "Ana";
        me.user_lat = lat;
        me.user_lon = lon;
        me.user_photo1 = "http://example.org/a.jpg";
        me.user_photo2 = "http://example.org/b.jpg";
        UserDataManager.getInstance().updateUserDataFromProf(me, app);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The tab extra 0 opens the search screen on the people page.
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(app, SearchActivity.class).putExtra("tab", 0)).setup().get();
        final RecyclerView people = search.viewPager.findViewById(R.id.frag_default_recyclerview);
        // Pulled to refresh, as the list shown first may be an older one.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(people.getParent(), "mListener").onRefresh();
        // Polls for up to 20 s until the list has rows and the first one is Bea.
        assertTrue(AppHost.waitFor(() -> people.getAdapter() != null && people.getAdapter().getItemCount() > 0
                && "Bea".equals(((PeopleSearchAdapter) people.getAdapter()).getValueAt(0).user_name), 20000));
        View card = EditProfileActivityTest.row(people, 0);
        assertEquals("Bea", ((TextView) card.findViewById(R.id.item_search_people_name)).getText().toString());
        card.performClick();
        ProfileActivity bea = (ProfileActivity) AppHost.openNextActivity();
        assertEquals("Bea", ((TextView) bea.findViewById(R.id.act_profile_people_name)).getText().toString());
        assertEquals("tennis", ((TextView) bea.findViewById(R.id.act_profile_nested_card_hobbys_text)).getText().toString());
        // The mistake: no description was written, so its card is left out.
        assertEquals(View.GONE, bea.findViewById(R.id.act_profile_nested_card_descrip_parent).getVisibility());
        assertNotNull(bea.getSupportFragmentManager().findFragmentById(R.id.act_profile_nested_card_location_map));

        // The phone keeps its own first photo, named after its address.
        File photo1 = new File(EvrevioUtils.getInstance().getOwnImgPath(app), String.valueOf(me.user_photo1.hashCode()));
        photo1.getParentFile().mkdirs();
        Files.write(photo1.toPath(), Rest.jpeg());
        search.findViewById(R.id.nav_head_avatar).performClick();
        ProfileActivity own = (ProfileActivity) AppHost.openNextActivity();
        assertEquals("Ana", ((TextView) own.findViewById(R.id.act_profile_people_name)).getText().toString());
        ViewPager photos = own.findViewById(R.id.act_profile_viewpager);
        // Two photo addresses give two pages, so the second index dot shows and the third is gone.
        assertEquals(2, photos.getAdapter().getCount());
        assertEquals(View.VISIBLE, own.findViewById(R.id.act_profile_index_2).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.act_profile_index_3).getVisibility());
        View page = photos.getChildAt(0);
        ImageView photo = page.findViewById(R.id.frag_profile_imageview);
        // Waits until the image view no longer shows the nophoto_icon placeholder.
        assertTrue(AppHost.waitFor(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.nophoto_icon, 5000));
        Drawable shown = photo.getDrawable();
        // Paused and resumed without being stopped (a dialog over it): the photos stay, still shown.
        new Instrumentation().callActivityOnPause(own);
        new Instrumentation().callActivityOnResume(own);
        AppHost.idle();
        assertEquals(2, photos.getChildCount());
        // assertSame checks it is the same drawable object, not a reloaded one.
        assertSame(shown, photo.getDrawable());
        // Two clicks in quick succession count as a double tap, which hides the details; the 400
        // ms sleep keeps the next pair from pairing with these.
        page.performClick();
        page.performClick();
        assertEquals(View.GONE, own.findViewById(R.id.act_profile_nested_scroll_parent).getVisibility());
        Thread.sleep(400);   // a tap 300 ms or less after the last one would count as a double one
        page.performClick();
        page.performClick();
        assertEquals(View.VISIBLE, own.findViewById(R.id.act_profile_nested_scroll_parent).getVisibility());
        // Bea's screen, under it, hides its own details on a double tap, not the other screen's.
        bea.onFragmentDoubleClick();
        assertEquals(View.GONE, bea.findViewById(R.id.act_profile_nested_scroll_parent).getVisibility());
        assertEquals(View.VISIBLE, own.findViewById(R.id.act_profile_nested_scroll_parent).getVisibility());
    }
}
