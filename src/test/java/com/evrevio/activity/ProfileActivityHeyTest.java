/*
 * Exercises sending a hey from another user's profile and receiving one over XMPP, with Peer
 * objects acting as the other users' phones. profileOf fetches the target through the app's
 * Retrofit service and opens ProfileActivity on it as a foreign profile; fabIcon reads the
 * resource the floating button's drawable was created from, which tells the sent and unsent states
 * apart. Each peer's collector is made before the action that should produce a packet, so the
 * subscribe or subscribed presence can be awaited. signedIn, Peer and post come from the Xmpp base
 * class.
 */
package com.evrevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.FloatingActionButton;

import com.evrevio.AppHost;
import com.evrevio.R;
import com.evrevio.Xmpp;
import com.evrevio.managers.ConversationListManager;
import com.evrevio.model.Conversations;
import com.evrevio.model.UserData;
import com.evrevio.model.Users;
import com.evrevio.weheyxmppconn.RetrofitAdapter;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** A hey (friend request) from another user's profile, and one the app gets. */
public class ProfileActivityHeyTest extends Xmpp {

    /**
     * The viewer's latitude, longitude and id go with the lookup; execute blocks until the reply
     * arrives, and the user object becomes the friendObject extra with isOwnProfile false.
     */
    private static ProfileActivity profileOf(String id, UserData me) throws Exception {
        Users.User user = RetrofitAdapter.getInstance().getApiService()
                .getUser(id, "" + me.user_lat, "" + me.user_lon, me.id_user).execute().body();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("isOwnProfile", false).putExtra("friendObject", user);
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    private static int fabIcon(ProfileActivity profile) {
        // getCreatedFromResId gives the drawable resource id the button's image was made from.
        return shadowOf(((FloatingActionButton) profile.findViewById(R.id.act_profile_fab)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void heySentFromAProfileAndHeyReceivedAndConfirmed() throws Exception {
        UserData ana = signedIn("Ana");

        // A hey the server refuses (to oneself): an error toast, and the hey button again.
        ProfileActivity own = profileOf(ana.id_user, ana);
        own.findViewById(R.id.act_profile_fab).performClick();
        // A hey to oneself is refused; waitFor polls for up to 5000 ms until the error toast
        // appears, and the button keeps the hey icon.
        assertTrue(AppHost.waitFor(() -> own.getString(R.string.error_ocurrido).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(R.drawable.ic_hey_white, fabIcon(own));

        // To Bruno: his phone gets the subscription request and the button shows it sent.
        Peer bruno = new Peer("Bruno");
        // The collector exists before the click, so the subscribe packet cannot arrive unseen.
        PacketCollector asks = bruno.collect(PresenceTypeFilter.SUBSCRIBE);
        ProfileActivity profile = profileOf(bruno.id, ana);
        profile.findViewById(R.id.act_profile_fab).performClick();
        AppHost.runServices();
        Presence ask = bruno.next(asks);
        assertEquals(Presence.Type.subscribe, ask.getType());
        // A full JID carries a resource after the bare JID, so only the start of the sender is
        // compared.
        assertTrue(ask.getFrom().startsWith(ana.user_jid));
        assertEquals(R.drawable.ic_done_white, fabIcon(profile));

        // Once the day's heys are used up (ten, the server's quota), the next one is refused (406).
        for (int i = 2; i <= 10; i++) {
            // i runs from 2 to 10, so nine new users get a friends row with 201 each; together
            // with the hey sent above, that makes the ten of the quota. nanoTime keeps each
            // social_id different.
            String id = post("users", "{\"acc_type\":\"google\",\"social_id\":\"q" + System.nanoTime() + "\"}").get("id_user").getAsString();
            assertEquals(201, post("friends", "{\"id_user\":\"" + ana.id_user + "\",\"id_friend\":\"" + id + "\"}").get("status").getAsInt());
        }
        // A fresh peer is the eleventh hey, refused with the no-heys toast, and the button stays
        // on the hey icon.
        ProfileActivity tooMany = profileOf(new Peer("Dora").id, ana);
        tooMany.findViewById(R.id.act_profile_fab).performClick();
        assertTrue(AppHost.waitFor(() -> tooMany.getString(R.string.no_heys_disponibles).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(R.drawable.ic_hey_white, fabIcon(tooMany));

        // Carla's phone sends Ana a hey: the app shows a "Hey!" conversation and confirms it.
        Peer carla = new Peer("Carla");
        // The answer collector is made before the incoming hey, so the app's subscribed reply is
        // caught.
        PacketCollector answers = carla.collect(PresenceTypeFilter.SUBSCRIBED);
        carla.hey(ana);
        Presence answer = carla.next(answers);
        assertEquals(Presence.Type.subscribed, answer.getType());
        // The conversation is looked up by the sender's JID and the first of its values is taken.
        Conversations.Conversation conv = ConversationListManager.getInstance()
                .getConv(carla.jid, RuntimeEnvironment.getApplication()).values().iterator().next();
        assertEquals("Hey!", conv.last_message);
        assertEquals("Carla", conv.name);
        assertNotNull(conv.avatar);
        // Both peers' connections are closed at the end.
        bruno.conn.disconnect();
        carla.conn.disconnect();
    }
}
