package com.evrevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.evrevio.AppHost;
import com.evrevio.ParcelledStartService;
import com.evrevio.R;
import com.evrevio.Xmpp;
import com.evrevio.managers.MessageListManager;
import com.evrevio.model.Messages;
import com.evrevio.model.UserData;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jivesoftware.smackx.xevent.packet.MessageEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** J17 and J18: a chat with a person and a channel chat over XMPP. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ParcelledStartService.class)
public class ConversationActivityTest {

    @Before
    public void setUp() throws Exception {
        Xmpp.newProcess();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopServices();
        Xmpp.newProcess();
    }

    private static ConversationActivity open(String jid, String name, boolean person) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
                .putExtra("roomJid", jid).putExtra("roomName", name);
        if (person) intent.putExtra("isChannel", true);
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    private static void send(ConversationActivity chat, String text) {
        chat.messageToSend.setText(text);
        chat.findViewById(R.id.act_conversation_send_button).performClick();
        AppHost.runServices();
    }

    private static Messages.Message stored(String jid, String id) {
        return MessageListManager.getInstance().getMessageById(RuntimeEnvironment.getApplication(), id, jid);
    }

    @Test
    public void personChatSendsAndReceivesTextAndAnImageAndErasesTheConversation() throws Exception {
        UserData me = Xmpp.signedIn("Ana");
        Xmpp.Peer bruno = new Xmpp.Peer("Bruno");
        ConversationActivity chat = open(bruno.jid, bruno.name, true);

        // Text: Bruno's phone gets it with Ana's name, and its delivered event marks it delivered.
        PacketCollector chats = bruno.collect(MessageTypeFilter.CHAT);
        send(chat, " Hola ");
        Message got = bruno.next(chats);
        assertEquals("Hola", got.getBody());
        assertEquals("Ana", got.getSubject());
        assertEquals(1, stored(bruno.jid, got.getStanzaId()).msg_status);
        MessageEventManager.getInstanceFor(bruno.conn).sendDeliveredNotification(me.user_jid, got.getStanzaId());
        assertTrue(AppHost.waitFor(() -> chat.adapter.getValueAt(1).msg_status == 2, 5000));
        assertEquals(2, stored(bruno.jid, got.getStanzaId()).msg_status);

        // An image: it is uploaded, and Bruno's phone gets its URL, which serves it.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        chats = bruno.collect(MessageTypeFilter.CHAT);
        chat.findViewById(R.id.act_conversation_image_button).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        AppHost.runServices();
        got = bruno.next(chats);
        String url = ((DefaultExtensionElement) got.getExtension("m", "w:m:m")).getValue("media_url");
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }

        // Bruno answers: the chat shows it and his phone gets the delivered event.
        PacketCollector events = bruno.collect(stanza -> stanza.getExtension("x", "jabber:x:event") != null);
        Message answer = bruno.say(me.user_jid, "¿Qué tal?");
        assertTrue(AppHost.waitFor(() -> "¿Qué tal?".equals(chat.adapter.getValueAt(1).msg_body), 5000));
        MessageEvent delivered = bruno.<Message>next(events).getExtension("x", "jabber:x:event");
        assertEquals(answer.getStanzaId(), delivered.getStanzaId());

        // The erase is asked first: cancelled, nothing goes.
        shadowOf(chat).clickMenuItem(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.item_settings_save_cancel_text).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertEquals(4, chat.adapter.getItemCount());

        // Confirmed, Bruno's phone gets the bomb and only the notice stays.
        chats = bruno.collect(MessageTypeFilter.CHAT);
        shadowOf(chat).clickMenuItem(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.item_settings_save_text).performClick();
        AppHost.runServices();
        assertNotNull(bruno.<Message>next(chats).getExtension("m", "w:m:b"));
        assertEquals(2, chat.adapter.getItemCount());
        assertEquals(chat.getString(R.string.you_erased_conversation), chat.adapter.getValueAt(1).msg_body);
        bruno.conn.disconnect();
    }

    @Test
    public void channelChatSendsAndReceivesInTheRoom() throws Exception {
        Xmpp.signedIn("Ana");
        Xmpp.Peer bruno = new Xmpp.Peer("Bruno");
        // The channel's room, made by its owner as the server's channels are.
        String room = "sala" + System.nanoTime() + "@canales.evrevio.co";
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(bruno.conn).getMultiUserChat(room);
        muc.create("Bruno");
        muc.sendConfigurationForm(new org.jivesoftware.smackx.xdata.Form(org.jivesoftware.smackx.xdata.packet.DataForm.Type.submit));

        // As a channel card does: join_room, then the chat.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(),
                com.evrevio.services.gcm.RegistrationIntentService.class).setAction("join_room").putExtra("roomJid", room));
        ConversationActivity chat = open(room, "Sala", false);
        AppHost.runServices();
        assertTrue(AppHost.waitFor(() -> muc.getOccupant(room + "/Ana") != null, 5000));

        // Blanks are no message.
        int items = chat.adapter.getItemCount();
        send(chat, "   ");
        assertEquals(items, chat.adapter.getItemCount());

        PacketCollector group = bruno.collect(MessageTypeFilter.GROUPCHAT);
        send(chat, "Hola sala");
        Message got = bruno.next(group);
        assertEquals("Hola sala", got.getBody());
        assertEquals("Sala", got.getSubject());

        Message answer = muc.createMessage();
        answer.setBody("Bienvenida");
        answer.setSubject("Sala");
        muc.sendMessage(answer);
        assertTrue(AppHost.waitFor(() -> "Bienvenida".equals(chat.adapter.getValueAt(1).msg_body), 5000));
        assertEquals("Bruno", chat.adapter.getValueAt(1).msg_from_name);
        bruno.conn.disconnect();
    }
}
