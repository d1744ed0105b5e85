/*
 * Covers the search screen's location refresh from the drawer and the hint dialog shown on a tab's
 * visit. DeviceGeocoder, installed by the class's Config, answers every reverse lookup with one
 * address whose locality depends only on the latitude, so the drawer's text can be predicted from
 * the coordinates. locate hands a GPS fix to the shadow location manager and runs services, so the
 * new position has been sent to the server before the test reads it back. The hint test moves the
 * view pager between pages to bring up each page's dialog.
 */
package com.evrevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The search screens' shared parts: location from the drawer, hints on the first visit of a tab. */
@Config(shadows = LocationBaseActivityTest.DeviceGeocoder.class)
public class LocationBaseActivityTest extends AppTest {

    /** The device's geocoder: every place north of 41 degrees is in Zaragoza, the others in Teruel. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Replaces Geocoder.getFromLocation; longitude and max are ignored, and the test is
         * strict: 41.65 gives Zaragoza, while 40.34, or exactly 41, gives Teruel.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address address = new Address(Locale.getDefault());
            address.setLocality(lat > 41 ? "Zaragoza" : "Teruel");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void refreshedLocationReachesTheServerAndTheDrawer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserData me = Accounts.signedIn();
        // The stored locality starts as Teruel, the same name a latitude below 41 gives, so the
        // second refresh below can be checked against it.
        me.locality = "Teruel";
        UserDataManager.getInstance().updateUserDataFromProf(me, app);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Startup service work is finished before the refresh button is tapped.
        AppHost.runServices();

        // The mistake: no location permission yet; the app explains and asks for it.
        search.findViewById(R.id.nav_head_location_update_button).performClick();
        // Without the permission the button shows an explaining dialog; its positive button leads
        // to the permission request with code 1440, checked below.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(1440, shadowOf(search).getLastRequestedPermission().requestCode);
        // The grants are set on the shadow application before the callback, so that permission
        // checks made from it see them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        search.onRequestPermissionsResult(1440, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.idle();

        // 41.65 is north of 41, so the drawer is expected to show Zaragoza; the server must hold
        // the exact coordinates, within 1e-9.
        locate(41.65, -0.88);
        JsonObject user = Rest.user(me.id_user);
        assertEquals(41.65, user.get("user_lat").getAsDouble(), 1e-9);
        assertEquals(-0.88, user.get("user_lon").getAsDouble(), 1e-9);
        assertEquals("Zaragoza", ((TextView) search.findViewById(R.id.nav_head_location_text)).getText().toString());

        // Back where it started, the drawer and the title show the start's place again.
        search.findViewById(R.id.nav_head_location_update_button).performClick();
        // The permission is held now, so the tap asks for nothing; 40.34 gives Teruel, shown in
        // both the drawer and the action bar title.
        locate(40.34, -1.1);
        assertEquals(40.34, Rest.user(me.id_user).get("user_lat").getAsDouble(), 1e-9);
        assertEquals("Teruel", ((TextView) search.findViewById(R.id.nav_head_location_text)).getText().toString());
        assertEquals("Teruel", search.getSupportActionBar().getTitle().toString());
    }

    /** The device's location provider finds it here. */
    private static void locate(double lat, double lon) {
        // The fix carries the current time; simulateLocation delivers it to listeners registered
        // with the shadow manager, and runServices runs the work that sends it on.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        AppHost.runServices();
    }

    @Test
    public void eachTabHintShowsUntilItIsNotWantedAgain() throws Exception {
        Accounts.signedIn();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The dialog shown during setup is the publish-moment hint; it is accepted with its "don't
        // show again" box checked.
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) hint.findViewById(R.id.hint_publish_moment_checkbutton)).setChecked(true);
        hint.findViewById(R.id.hint_publish_moment_accept).performClick();

        // The mistake: the people hint is accepted without "don't show again", so it comes back.
        search.viewPager.setCurrentItem(0);
        // Page 0 shows the people hint, which is accepted with its box left unchecked.
        hint = (AlertDialog) ShadowDialog.getLatestDialog();
        hint.findViewById(R.id.hint_people_accept).performClick();
        // The publish-moment hint was turned off above, so moving to page 1 leaves no dialog
        // showing.
        search.viewPager.setCurrentItem(1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        search.viewPager.setCurrentItem(0);
        // Returning to page 0 shows the people hint again, because nothing recorded that it is not
        // wanted.
        hint = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertTrue(hint.findViewById(R.id.hint_people_accept) != null);
    }
}
