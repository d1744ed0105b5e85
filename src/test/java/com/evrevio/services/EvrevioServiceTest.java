package com.evrevio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.evrevio.AppHost;
import com.evrevio.Xmpp;
import com.evrevio.activity.ConversationActivity;
import com.evrevio.managers.MessageListManager;
import com.evrevio.model.Messages;
import com.evrevio.model.UserData;
import com.evrevio.weheyxmppconn.PrivacyListAdapter;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.junit.Test;
import org.jxmpp.util.XmppStringUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** EvrevioService keeps the signed-in user connected to XMPP, and it notifies new messages. */
public class EvrevioServiceTest extends Xmpp {

    @Test
    public void logsInCleansThePrivacyListAndReconnectsOnNetworkChange() throws Exception {
        // A new install has no jid or password: the service starts but doesn't connect.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), EvrevioService.class));
        AppHost.runServices();
        assertNull(EvrevioService.xmppConn);

        // Signed in, the service logs in with the stored jid and password.
        UserData user = signedIn("Ana");
        assertEquals(user.user_jid, XmppStringUtils.parseBareJid(EvrevioService.xmppConn.getUser()));

        // The user's block list holds a subscription rule and the server's jid, which a login drops.
        XMPPTCPConnection other = Xmpp.login(user.user_jid, user.user_pass, "other");
        PrivacyListManager lists = PrivacyListManager.getInstanceFor(other);
        String name = "blockList_" + XmppStringUtils.parseLocalpart(user.user_jid);
        lists.createPrivacyList(name, Arrays.asList(
                new PrivacyItem(PrivacyItem.Type.subscription, "none", false, 1),
                new PrivacyItem(PrivacyItem.Type.jid, "evrevio.co", false, 2),
                new PrivacyItem(PrivacyItem.Type.jid, "blocked@evrevio.co", false, 3)));

        // The network comes back: the app closes its connection (the server doesn't have to
        // replace it) and a new one logs in.
        AbstractXMPPConnection before = EvrevioService.xmppConn;
        Exception[] replaced = {null};
        before.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosedOnError(Exception e) {
                replaced[0] = e;
            }
        });
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppHost.waitFor(() -> EvrevioService.xmppConn != before && Xmpp.appOnline(), 10000));
        assertNotSame(before, EvrevioService.xmppConn);
        assertFalse(before.isConnected());
        assertNull(replaced[0]);

        assertTrue(AppHost.waitFor(() -> lists.getPrivacyList(name).getItems().size() == 1, 10000));
        List<PrivacyItem> items = lists.getPrivacyList(name).getItems();
        assertEquals("blocked@evrevio.co", items.get(0).getValue());
        assertEquals(1, items.get(0).getOrder());

        // Blocking another user adds the next rule; unblocking where the server has no list fails.
        PrivacyListAdapter adapter = new PrivacyListAdapter(EvrevioService.xmppConn);
        assertTrue(adapter.blockUser(name, "bruno@evrevio.co"));
        PrivacyItem added = lists.getPrivacyList(name).getItems().get(1);
        assertEquals("bruno@evrevio.co", added.getValue());
        assertEquals(2, added.getOrder());
        assertFalse(adapter.unblockUser(name + "_none", "bruno@evrevio.co"));
        other.disconnect();
    }

    @Test
    public void aConversationErasedBySomeoneWithoutANameLeavesItsNotice() throws Exception {
        UserData ana = signedIn("Ana");
        Peer bruno = new Peer("Bruno");
        bruno.say(ana.user_jid, "Hola");
        // The erase comes without a subject, as a phone sends it while its user has no name yet.
        Message bomb = new Message(ana.user_jid, Message.Type.chat);
        bomb.setBody("");
        bomb.addExtension(new DefaultExtensionElement("m", "w:m:b"));
        bruno.conn.sendStanza(bomb);
        Messages.Message[] first = {null};
        assertTrue(AppHost.waitFor(() -> {
            List<Messages.Message> stored = MessageListManager.getInstance().getMessageList(RuntimeEnvironment.getApplication(), bruno.jid.hashCode()).messages;
            return !stored.isEmpty() && (first[0] = stored.get(0)).isBomb;
        }, 10000));
        assertEquals(bruno.jid + " erased the conversation", first[0].msg_body);
        bruno.conn.disconnect();
    }

    @Test
    public void aMessageToAClosedChatIsNotifiedAndOpeningTheChatClearsIt() throws Exception {
        UserData ana = signedIn("Ana");
        Peer bruno = new Peer("Bruno");
        NotificationManager notifs = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        int people = "evrevio.co".hashCode();

        bruno.say(ana.user_jid, "Hola Ana");
        assertTrue(AppHost.waitFor(() -> shadowOf(notifs).getNotification(people) != null, 5000));
        Notification notif = shadowOf(notifs).getNotification(people);
        assertEquals("Bruno", shadowOf(notif).getContentTitle().toString());
        assertEquals("Bruno: Hola Ana", shadowOf(notif).getContentText().toString());

        // Tapped, it opens Bruno's chat.
        Intent tap = shadowOf(notif.contentIntent).getSavedIntents()[shadowOf(notif.contentIntent).getSavedIntents().length - 1];
        assertEquals(bruno.jid, tap.getStringExtra("roomJid"));

        // Carla writes too; opening Bruno's chat leaves her line alone in the notification.
        Peer carla = new Peer("Carla");
        carla.say(ana.user_jid, "Hola");
        assertTrue(AppHost.waitFor(() -> "2 new messages from 2 conversations".equals(shadowOf(shadowOf(notifs).getNotification(people)).getContentText().toString()), 5000));
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, tap).setup().get();
        assertTrue(AppHost.waitFor(() -> shadowOf(notifs).getNotification(people) != null && "Carla".equals(shadowOf(shadowOf(notifs).getNotification(people)).getContentTitle().toString()), 5000));

        // While the chat is open, Bruno's messages show there and raise none.
        bruno.say(ana.user_jid, "¿Me ves?");
        assertTrue(AppHost.waitFor(() -> "¿Me ves?".equals(chat.adapter.getValueAt(1).msg_body), 5000));
        assertEquals("Carla: Hola", shadowOf(shadowOf(notifs).getNotification(people)).getContentText().toString());

        // Opening Carla's chat leaves none.
        Intent carlaTap = shadowOf(shadowOf(notifs).getNotification(people).contentIntent).getSavedIntents()[1];
        Robolectric.buildActivity(ConversationActivity.class, carlaTap).setup();
        assertTrue(AppHost.waitFor(() -> shadowOf(notifs).getNotification(people) == null, 5000));
        bruno.conn.disconnect();
        carla.conn.disconnect();
    }
}
