/*
 * Tests ConversationFriendActivity's conversations tab (tab 0) and friends tab (tab 1) against the
 * live server with a peer on XMPP, plus reading a friend-list file cut off mid-JSON. open picks a
 * tab and returns its list, answerDialog taps a confirm-dialog button and runs the services, and
 * startedChat reads the chat a row tap started. Both delete flows go the same way: a long press, a
 * cancel that keeps the row, a confirm that removes it, and then a tap on the removed row's old
 * view that must start nothing.
 */
package com.evrevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evrevio.AppHost;
import com.evrevio.R;
import com.evrevio.Xmpp;
import com.evrevio.adapters.ConversationAdapter;
import com.evrevio.adapters.FriendAdapter;
import com.evrevio.managers.ConversationListManager;
import com.evrevio.managers.EvrevioUtils;
import com.evrevio.managers.FriendListManager;
import com.evrevio.model.UserData;
import com.evrevio.services.gcm.RegistrationIntentService;
import com.evrevio.weheyxmppconn.RetrofitAdapter;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** The conversations tab and the friends tab. */
public class ConversationFriendActivityTest extends Xmpp {

    /**
     * The tab extra chooses the tab, and the list is looked up by the id that tab's layout uses.
     */
    private static RecyclerView open(int tab, int listId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationFriendActivity.class).putExtra("tab", tab);
        ConversationFriendActivity screen = Robolectric.buildActivity(ConversationFriendActivity.class, intent).setup().get();
        return (RecyclerView) screen.findViewById(listId);
    }

    /**
     * Running the services lets whatever the chosen button started finish before the asserts.
     */
    private static void answerDialog(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        AppHost.runServices();
    }

    /**
     * Takes the next started activity off the queue, requires its isChannel extra to be true, and
     * returns the short class name plus the room jid, e.g. ".activity.ConversationActivity "
     * followed by Bruno's jid.
     */
    private static String startedChat() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("isChannel", false));
        return started.getComponent().getShortClassName() + " " + started.getStringExtra("roomJid");
    }

    @Test
    public void conversationsListUpdatesLiveOpensAndDeletes() throws Exception {
        UserData ana = signedIn("Ana");
        Peer bruno = new Peer("Bruno");
        bruno.say(ana.user_jid, "Hola");
        // The conversation exists in ConversationListManager before the tab opens, so the list
        // starts with it at row 0.
        assertTrue(AppHost.waitFor(() -> ConversationListManager.getInstance().getConv(bruno.jid, RuntimeEnvironment.getApplication()) != null, 5000));

        RecyclerView list = open(0, R.id.frag_default_recyclerview);
        ConversationAdapter convs = (ConversationAdapter) list.getAdapter();
        assertEquals("Hola", convs.getValueAt(0).last_message);
        bruno.say(ana.user_jid, "¿Estás?");
        // The second message must update the row already shown, with the tab open.
        assertTrue(AppHost.waitFor(() -> "¿Estás?".equals(convs.getValueAt(0).last_message), 5000));

        EditProfileActivityTest.row(list, 0).performClick();
        assertEquals(".activity.ConversationActivity " + bruno.jid, startedChat());

        // Deleting is asked first: cancelled, it stays. The long press is used up, so no tap follows it.
        assertTrue(EditProfileActivityTest.row(list, 0).performLongClick());
        answerDialog(R.id.item_settings_save_cancel_text);
        assertEquals(1, convs.getItemCount());
        // The row's view is kept so it can be tapped after the delete.
        View row = EditProfileActivityTest.row(list, 0);
        row.performLongClick();
        answerDialog(R.id.item_settings_save_text);
        assertEquals(0, convs.getItemCount());
        // A tap on the row while it goes does nothing.
        row.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The delete removes the conversation from ConversationListManager too, not only from the
        // adapter.
        assertNull(ConversationListManager.getInstance().getConv(bruno.jid, RuntimeEnvironment.getApplication()));
        bruno.conn.disconnect();
    }

    @Test
    public void friendsListShowsFriendsOpensAChatAndDeletesAFriend() throws Exception {
        UserData ana = signedIn("Ana");
        Peer bruno = new Peer("Bruno");
        // Heys both ways: the app confirms Bruno's, Bruno's phone confirms Ana's.
        PacketCollector confirmed = bruno.collect(PresenceTypeFilter.SUBSCRIBED);
        // Bruno's hey is a POST to friends followed by a subscribe; the app must answer it with
        // subscribed.
        bruno.hey(ana);
        bruno.next(confirmed);
        PacketCollector asked = bruno.collect(PresenceTypeFilter.SUBSCRIBE);
        // The app's own hey goes through the send_hey action with Bruno's id and jid; Bruno's
        // subscribed reply makes the friendship two-way.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), RegistrationIntentService.class)
                .setAction("send_hey").putExtra("friendId", bruno.id).putExtra("userJid", bruno.jid));
        bruno.next(asked);
        Presence yes = new Presence(Presence.Type.subscribed);
        yes.setTo(ana.user_jid);
        bruno.conn.sendStanza(yes);
        // Twelve more friends under C, enough for the fast scroller.
        for (int i = 10; i < 22; i++) {
            // Twelve users, "Carla 10" to "Carla 21", each add Ana as a friend from their side;
            // with Bruno that makes 13.
            String carla = post("users", "{\"acc_type\":\"google\",\"social_id\":\"carla" + System.nanoTime() + "\",\"user_name\":\"Carla " + i + "\"}").get("id_user").getAsString();
            post("friends", "{\"id_user\":\"" + carla + "\",\"id_friend\":\"" + ana.id_user + "\"}");
        }

        // As the search screens' drawer does: update_friends, then the friends tab.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(),
                RegistrationIntentService.class).setAction("update_friends"));
        // update_friends is started before the tab opens but only runs after it, so the list
        // arrives after the tab is shown.
        RecyclerView list = open(1, R.id.frag_friend_recycler_view);
        AppHost.runServices();
        FriendAdapter friends = (FriendAdapter) list.getAdapter();
        // 13 rows, Bruno first since B sorts before C.
        assertEquals(13, friends.getItemCount());
        assertEquals("Bruno", friends.getValueAt(0).name);

        // The list came after the tab: the fast scroller shows, and dragged past C's first row it
        // shows C.
        View tab = (View) list.getParent();
        VerticalRecyclerViewFastScroller scroller = (VerticalRecyclerViewFastScroller) tab.findViewById(R.id.frag_friend_fast_scroller);
        assertEquals(View.VISIBLE, scroller.getVisibility());
        // With row 0 Bruno and rows 1 to 12 Carlas, halfway down lands among the C rows.
        scroller.scrollTo(0.5f, true);
        assertEquals("C", ((TextView) tab.findViewById(xyz.danoz.recyclerviewfastscroller.R.id.section_indicator_text)).getText().toString());

        EditProfileActivityTest.row(list, 0).performClick();
        assertEquals(".activity.ConversationActivity " + bruno.jid, startedChat());

        // Deleting is asked first: cancelled, the friend stays.
        EditProfileActivityTest.row(list, 0).performLongClick();
        answerDialog(R.id.item_settings_save_cancel_text);
        // Cancelling keeps all 13 friends.
        assertEquals(13, friends.getItemCount());

        // Deleted: gone from the list and the server, and Bruno's phone is told.
        PacketCollector dropped = bruno.collect(PresenceTypeFilter.UNSUBSCRIBE);
        View row = EditProfileActivityTest.row(list, 0);
        row.performLongClick();
        answerDialog(R.id.item_settings_save_text);
        // Confirming leaves 12.
        assertEquals(12, friends.getItemCount());
        // A tap on the row while it goes does nothing.
        row.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Presence unsubscribe = bruno.next(dropped);
        // The sender is Ana's full jid, so only its start is compared with her bare jid.
        assertTrue(unsubscribe.getFrom().startsWith(ana.user_jid));
        Map<String, String> query = new HashMap<>();
        query.put("userId", ana.id_user);
        // The app's Retrofit API reads the server's friend list for Ana, which must also hold 12.
        assertEquals(12, RetrofitAdapter.getInstance().getApiService().getFriends(query).execute().body().friendList.size());
        bruno.conn.disconnect();
    }

    @Test
    public void aBrokenFriendListFileReadsAsNoFriends() throws Exception {
        // The file is cut off inside the JSON, in the app's file base dir under the name
        // FriendList.json.
        Files.write(new File(EvrevioUtils.getInstance().getFileBaseDirPath(RuntimeEnvironment.getApplication()), "FriendList.json").toPath(),
                "{\"friendList\":[{\"user_name\":\"Bru".getBytes(StandardCharsets.UTF_8));
        // Reading it gives an empty friend list instead of throwing.
        assertEquals(0, FriendListManager.getInstance().getFriendList(RuntimeEnvironment.getApplication()).friendList.size());
    }
}
