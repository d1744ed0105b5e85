/*
 * Robolectric tests that drive SearchActivity's three pager tabs (0 people, 1 moments, 2 channels)
 * against the server behind Rest and Accounts, plus one test of ChannelListManager's stored
 * channel file. Each test opens the activity on one tab with open and gets that tab's RecyclerView
 * from its TabsAdapter fragment through tab and list. It then waits with AppHost.waitFor for the
 * answer to arrive before it checks adapter counts or the text of bound rows. setUp marks Wi-Fi
 * connected before every test, and the people test later turns it off to reach the stored list.
 */
package com.evrevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.evrevio.Accounts;
import com.evrevio.AppHost;
import com.evrevio.AppTest;
import com.evrevio.R;
import com.evrevio.Rest;
import com.evrevio.adapters.ChannelSearchAdapter;
import com.evrevio.adapters.MomentSearchAdapter;
import com.evrevio.adapters.TabsAdapter;
import com.evrevio.managers.ChannelListManager;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.model.Channels;
import com.evrevio.model.UserData;
import com.evrevio.sharedprefs.SharedPrefManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

/** The search screen's tabs of people, moments and channels. */
public class SearchActivityTest extends AppTest {

    @Before
    public void setUp() {
        // Robolectric denies runtime permissions unless the shadow application grants them, so
        // they are granted here before any activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The phone is on Wi-Fi, where each tab asks the server when it shows.
        wifi(NetworkInfo.State.CONNECTED);
    }

    /**
     * Builds the Wi-Fi NetworkInfo by taking the DetailedState with the same name as the given
     * State. The tests only pass CONNECTED and DISCONNECTED, whose names exist in both enums. Each
     * call replaces the TYPE_WIFI entry, so the next connectivity check the app makes sees the new
     * state.
     */
    private static void wifi(NetworkInfo.State state) {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                        ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /**
     * The tab index travels as the "tab" extra. setup runs create, start, post-create, resume and
     * visible, so the fragments' views exist by the time list looks them up.
     */
    private static SearchActivity open(int tab) {
        return Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra("tab", tab)).setup().get();
    }

    private static View tab(SearchActivity search, int tab) {
        // Returns the fragment's root view, not its list. For tabs 0 and 2 that root is the
        // SwipeRefreshLayout, and the casts in the people and channels tests rely on this.
        return ((TabsAdapter) search.viewPager.getAdapter()).getItem(tab).getView();
    }

    private static RecyclerView list(SearchActivity search, int tab) {
        return (RecyclerView) tab(search, tab).findViewById(R.id.frag_default_recyclerview);
    }

    private static String text(RecyclerView list, int position, int id) {
        // Robolectric does not lay views out on its own, so the list is measured and laid out by
        // hand in a 480x800 window. Without this, findViewHolderForAdapterPosition would return
        // null for rows that were never bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Only rows that fit inside the 800-pixel window after the current scroll have holders.
        // That is why row scrolls to the position before it calls text.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void peopleNearbyPagesAtTwentyFiveRefreshesAndFilters() throws Exception {
        // 26 women of 36 at a spot of their own; the viewer stands there too.
        double lat = 50 + Math.random() * 10, lon = 100 + Math.random() * 10;
        // 26 profiles is one more than the page of 25, so a second page must exist. Every profile
        // carries the viewer's coordinates, which makes each distance zero. The birth year is
        // computed from the current year, so the age does not drift between runs.
        for (int i = 0; i < 26; i++)
            Rest.putUser(Accounts.signedIn().id_user, "{\"user_name\":\"P" + i + "\",\"user_sex\":1,\"user_bday\":\"1/1/"
                    + (Calendar.getInstance().get(Calendar.YEAR) - 37) + "\",\"user_lat\":" + lat + ",\"user_lon\":" + lon + "}");
        Accounts.signedIn();
        // The last known GPS fix is placed at the same random spot. setTime gives the fix a
        // current timestamp rather than zero.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        SearchActivity search = open(0);
        RecyclerView people = list(search, 0);
        // With 26 candidates, an exact count of 25 shows that the first request is capped at one
        // page.
        assertTrue(AppHost.waitFor(() -> people.getAdapter().getItemCount() == 25, 20000));
        // The greedy regex removes everything up to the last whitespace and keeps only the final
        // token. For example, "a 0m" becomes "0m".
        assertEquals("0m", text(people, 0, R.id.item_search_people_idioms_dist).replaceAll(".*\\s", ""));

        // The end of the first page asks for the next; the user looks at Channels before it comes.
        people.scrollBy(0, 100000);
        // Pending services run while the Channels tab is showing. The second page has to land in
        // this list anyway once the user comes back.
        search.viewPager.setCurrentItem(2);
        AppHost.runServices();
        search.viewPager.setCurrentItem(0);
        // Scrolling up a little and back down to the end fires the end-of-list check again after
        // the tab switch.
        people.scrollBy(0, -10);
        people.scrollBy(0, 100000);
        assertTrue(AppHost.waitFor(() -> people.getAdapter().getItemCount() > 25, 20000));

        // Pull to refresh starts again from the first page.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) tab(search, 0);
        // pull calls the refresh listener directly. isRefreshing turns true at once, and the count
        // then falls back to exactly 25 because the second page is dropped.
        pull(swipe);
        assertTrue(swipe.isRefreshing());
        assertTrue(AppHost.waitFor(() -> people.getAdapter().getItemCount() == 25, 20000));

        // A filter that excludes everyone (men of 99 only): "no results", and the grid is kept.
        shadowOf(search).clickMenuItem(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.item_settings_searchpref_sex_male_parent).performClick();
        ((CheckBox) dialog.findViewById(R.id.item_settings_searchpref_save_checkbox)).setChecked(true);
        ViewGroup parent = (ViewGroup) dialog.findViewById(R.id.item_settings_searchpref_searchpref_parent);
        // The last child of the preference parent is taken to be the age range control that the
        // touches below drag.
        View ages = parent.getChildAt(parent.getChildCount() - 1);
        // The dialog has to be laid out first so that ages has a nonzero width to drag across.
        AppHost.idle();
        // Dragging from x = 0 to the full width moves the thumb to the top of the range. The next
        // assertion reads that as a minimum age of 99.
        touch(ages, MotionEvent.ACTION_DOWN, 0);
        touch(ages, MotionEvent.ACTION_MOVE, ages.getWidth());
        touch(ages, MotionEvent.ACTION_UP, ages.getWidth());
        dialog.findViewById(R.id.item_settings_searchpref_filter_text).performClick();
        assertEquals(99, new SharedPrefManager(search).getFilterData().mMinAge);
        // The empty answer shows the no_results toast, yet the adapter keeps its 25 rows.
        assertTrue(AppHost.waitFor(() -> search.getString(R.string.no_results).equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals(25, people.getAdapter().getItemCount());

        // Off Wi-Fi, back at the top of the tab, the grid is the stored list, which that answer emptied:
        // a tap on a card still drawn does nothing.
        wifi(NetworkInfo.State.DISCONNECTED);
        // Scrolling to the top and calling text binds row 0 again, so getChildAt(0) has a view to
        // click later.
        people.scrollToPosition(0);
        text(people, 0, R.id.item_search_people_name);
        // Leaving the tab and coming back with Wi-Fi down makes the tab reload from the stored
        // list. The filtered empty answer had replaced that list, so the count becomes 0.
        search.viewPager.setCurrentItem(2);
        search.viewPager.setCurrentItem(0);
        assertEquals(0, people.getAdapter().getItemCount());
        // The clicked view is a leftover from the earlier layout, and its position no longer maps
        // to any data.
        people.getChildAt(0).performClick();
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    private static void touch(View v, int action, float x) {
        // downTime and eventTime are both 0, y is the view's vertical middle, and metaState is 0.
        // Only the action and x change between calls.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, v.getHeight() / 2f, 0));
    }

    /** The end of a pull-down gesture: the layout calls its refresh listener (the gesture itself needs a drawn screen). */
    private static void pull(SwipeRefreshLayout swipe) {
        // Reads SwipeRefreshLayout's private "mListener" field by reflection. This ties the test
        // to the support library's field name.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    @Test
    public void momentsLikeOpenHideAndDeleteOwn() throws Exception {
        // The first signed-in account is the other user who posts moments. The signedIn call at
        // 183 then makes the viewer the active account.
        UserData other = Accounts.signedIn();
        Rest.putUser(other.id_user, "{\"user_name\":\"Bea\"}");
        String hers = momentId(Rest.postMoment(other.id_user, "hola"));
        // The video moment is a multipart form with a content_file of 16 zero bytes typed
        // video/mp4, plus a user_id and a caption.
        String video = momentId(Rest.send("POST", "moments", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("content_file", "v.mp4", RequestBody.create(MediaType.parse("video/mp4"), new byte[16]))
                .addFormDataPart("user_id", other.id_user).addFormDataPart("caption", "video").build()));
        UserData me = Accounts.signedIn();
        String mine = momentId(Rest.postMoment(me.id_user, "mio"));

        SearchActivity search = open(1);
        RecyclerView moments = list(search, 1);
        MomentSearchAdapter adapter = (MomentSearchAdapter) moments.getAdapter();
        // The feed's order is not fixed, so the test waits until all three ids are present.
        // Positions are looked up again before every action because hiding and deleting shift
        // rows.
        assertTrue(AppHost.waitFor(() -> position(adapter, hers) >= 0 && position(adapter, mine) >= 0 && position(adapter, video) >= 0, 20000));

        // Like, then the mistake of a second tap: it takes the like back instead of counting twice.
        row(moments, position(adapter, hers)).findViewById(R.id.item_search_moment_like_img).performClick();
        // The like is only sent to the server when the queued services run.
        AppHost.runServices();
        // isLiked and like_count come from the moment as the viewer's own feed returns it.
        assertTrue(onServer(me, hers).get("isLiked").getAsBoolean());
        row(moments, position(adapter, hers)).findViewById(R.id.item_search_moment_like_img).performClick();
        AppHost.runServices();
        // A count of 0 rather than 2 shows that the second tap sent an unlike.
        assertEquals(0, onServer(me, hers).get("like_count").getAsInt());

        // Her photo opens full size.
        row(moments, position(adapter, hers)).findViewById(R.id.item_search_moment_image).performClick();
        assertEquals(ImageZoomActivity.class, AppHost.openNextActivity().getClass());
        // Her video opens in the player.
        row(moments, position(adapter, video)).findViewById(R.id.item_search_moment_image).performClick();
        VideoFullScreenActivity player = (VideoFullScreenActivity) AppHost.openNextActivity();
        // Its 16 bytes are no video: on the player's first error the video is loaded again on that player.
        MediaPlayer failed = new MediaPlayer();
        shadowOf(failed).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        shadowOf(failed).setState(ShadowMediaPlayer.State.ERROR);
        // Any source gets an empty MediaInfo, so setDataSource on the shadow player does not fail
        // for an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        VideoView view = player.findViewById(R.id.video_view);
        // onError returns true, meaning the activity handled the error itself.
        assertTrue(shadowOf(view).getOnErrorListener().onError(failed, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        // A shadow player only reaches PREPARING after a data source is set and prepareAsync is
        // called, so both happened on the failed player.
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(failed).getState());

        // Hide her moments, then delete my own.
        option(row(moments, position(adapter, hers)));
        AppHost.runServices();
        assertEquals(-1, position(adapter, hers));
        assertEquals(null, onServer(me, hers));
        option(row(moments, position(adapter, mine)));
        AppHost.runServices();
        assertEquals(-1, position(adapter, mine));
        // For her own card the option deletes the moment. It is checked against the other user's
        // feed, so it is gone for everyone and not just hidden from the viewer.
        assertEquals(null, onServer(other, mine));
    }

    private static String momentId(String reply) {
        // Reads "mom_id" from the POST reply, while the feed objects in onServer carry the same
        // value under "id".
        return new JsonParser().parse(reply).getAsJsonObject().get("mom_id").getAsString();
    }

    /**
     * Linear scan of the adapter that returns -1 when the id is not shown.
     */
    private static int position(MomentSearchAdapter adapter, String id) {
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getValueAt(i).id.equals(id)) return i;
        return -1;
    }

    private static JsonObject onServer(UserData viewer, String id) throws Exception {
        // Walks _embedded.moments of the feed the server returns for that viewer. It returns null
        // when the moment is absent from that viewer's feed.
        for (JsonElement m : new JsonParser().parse(Rest.moments(viewer.id_user)).getAsJsonObject()
                .getAsJsonObject("_embedded").getAsJsonArray("moments"))
            if (m.getAsJsonObject().get("id").getAsString().equals(id)) return m.getAsJsonObject();
        return null;
    }

    private static View row(RecyclerView list, int position) {
        // Scrolls to the row and then lays out through text, so the holder exists. The name text
        // is read only to force the binding.
        list.scrollToPosition(position);
        text(list, position, R.id.item_search_moment_people_name);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The card's options button, and the one option it offers (hide her moments, or delete my own). */
    private static void option(View row) {
        // performItemClick with a null view, position 0 and id 0 picks the first entry of the
        // options list.
        row.findViewById(R.id.item_search_moment_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
    }

    @Test
    public void channelsListAndSearchByName() throws Exception {
        Accounts.signedIn();
        SearchActivity search = open(2);
        RecyclerView channels = list(search, 2);
        // More than one channel has to exist so that a later search can narrow the list down to a
        // single row.
        assertTrue(AppHost.waitFor(() -> channels.getAdapter().getItemCount() > 1, 20000));
        int all = channels.getAdapter().getItemCount();

        // A name that matches no channel: the search runs, and the list keeps what it showed.
        searchChannel(search, "zzqx");
        assertTrue(((SwipeRefreshLayout) tab(search, 2)).isRefreshing());
        assertTrue(AppHost.waitFor(() -> !((SwipeRefreshLayout) tab(search, 2)).isRefreshing(), 20000));
        assertEquals(all, channels.getAdapter().getItemCount());

        // The server's search matches the unaccented lower-case "musica" to the channel named
        // "Música".
        searchChannel(search, "musica");
        assertTrue(AppHost.waitFor(() -> channels.getAdapter().getItemCount() == 1, 20000));
        assertEquals("Música", text(channels, 0, R.id.item_search_channel_name));

        // Pulled to refresh, the list grows back to all the channels, shown from the first.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(tab(search, 2), "mListener").onRefresh();
        assertTrue(AppHost.waitFor(() -> channels.getAdapter().getItemCount() == all, 20000));
        // After a refresh, row 0 is the first channel of the adapter's list, not the earlier
        // search hit. This shows the list was rebuilt from the first page.
        assertEquals(((ChannelSearchAdapter) channels.getAdapter()).mChannelList.channels.get(0).channel_name,
                text(channels, 0, R.id.item_search_channel_name));
        assertNotEquals("Música", text(channels, 0, R.id.item_search_channel_name));

        // The tab shown when the app goes to the background is the one it comes back to.
        search.viewPager.setCurrentItem(0);
        // The activity was opened on tab 2, so ending on 0 shows that the current tab and not the
        // launch extra survives pause and resume.
        new Instrumentation().callActivityOnPause(search);
        new Instrumentation().callActivityOnResume(search);
        assertEquals(0, search.viewPager.getCurrentItem());
    }

    private static void searchChannel(SearchActivity search, String name) {
        // Menu item 0 opens the current tab's own dialog: the name search here, and the filter on
        // the people tab.
        shadowOf(search).clickMenuItem(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.item_search_channel_filter_edit_text)).setText(name);
        dialog.findViewById(R.id.item_search_channel_filter_search_text).performClick();
    }

    @Test
    public void aBrokenChannelFileReadsAsNoneAndANewFirstPageReplacesTheListRead() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ChannelListManager mgr = ChannelListManager.getInstance();
        // The truncated JSON written to ChannelLastSearch.json cannot be parsed, and
        // getChannelList returns an empty list instead of throwing.
        Files.write(new File(EvrevioUtils.getInstance().getFileBaseDirPath(app), "ChannelLastSearch.json").toPath(),
                "{\"channels\":[{\"channel_id\":\"1".getBytes(StandardCharsets.UTF_8));
        assertTrue(mgr.getChannelList(app).channels.isEmpty());

        // A first page read, a new first page (a refresh or a search), then its second page.
        mgr.addChannelsToList(channels("a"), app);
        // clearList drops "a" and starts over with "b", and the later addChannelsToList appends to
        // it. Both the in-memory list and the file must read [b, c].
        mgr.clearList(channels("b"), app);
        mgr.addChannelsToList(channels("c"), app);
        assertEquals("[b, c]", ids(mgr.getChannelList(app)));
        assertEquals("[b, c]", ids(mgr.getChannelListFromFile(app)));
    }

    private static Channels channels(String id) {
        // Gson builds a Channels holding one channel that has only the given channel_id.
        return new Gson().fromJson("{\"channels\":[{\"channel_id\":\"" + id + "\"}]}", Channels.class);
    }

    private static String ids(Channels chans) {
        // Lists the channel ids in order. For example, channels b then c give "[b, c]".
        return chans.channels.stream().map(c -> c.channel_id).collect(java.util.stream.Collectors.toList()).toString();
    }
}
