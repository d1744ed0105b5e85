/*
 * Drives ConversationActivity against the live XMPP server: the signed-in app user Ana talks to a
 * Peer, Bruno, whose Smack connection plays his phone. The person test sends text, then an image
 * through the screen's pick-image result, receives an answer and erases the conversation, checking
 * both Bruno's stanzas and the screen's rows. The channel test has Bruno join a server room,
 * starts the app's join_room service action, then sends and receives in the room. Each check
 * creates its collector on Bruno's connection before the app acts, because a Smack collector only
 * sees stanzas that arrive after it exists.
 */
package com.evrevio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evrevio.AppHost;
import com.evrevio.R;
import com.evrevio.Rest;
import com.evrevio.Xmpp;
import com.evrevio.services.gcm.RegistrationIntentService;
import com.evrevio.managers.MessageListManager;
import com.evrevio.model.UserData;
import com.google.gson.JsonParser;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jivesoftware.smackx.xevent.packet.MessageEvent;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

/** A chat with a person and a channel chat over XMPP. */
public class ConversationActivityTest extends Xmpp {

    /**
     * Builds the chat screen through setup (create, start, resume, visible) for a room jid and
     * display name; the third argument is stored as the isChannel extra, true for the person chat
     * below and false for the room.
     */
    private static ConversationActivity open(String jid, String name, boolean person) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
                .putExtra("roomJid", jid).putExtra("roomName", name).putExtra("isChannel", person);
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    /**
     * Sending is handed to a started service (the blank case below checks that none starts), so
     * the services are run before anything can reach the server.
     */
    private static void send(ConversationActivity chat, String text) {
        chat.messageToSend.setText(text);
        chat.findViewById(R.id.act_conversation_send_button).performClick();
        AppHost.runServices();
    }

    @Test
    public void personChatSendsAndReceivesTextAndAnImageAndErasesTheConversation() throws Exception {
        // signedIn returns only once the app is logged in to XMPP, so Bruno's stanzas can reach
        // it.
        UserData me = signedIn("Ana");
        Peer bruno = new Peer("Bruno");
        ConversationActivity chat = open(bruno.jid, bruno.name, true);

        // Text: Bruno's phone gets it with Ana's name, and its delivered event marks it delivered.
        PacketCollector chats = bruno.collect(MessageTypeFilter.CHAT);
        // The padded text checks trimming: " Hola " must arrive at Bruno as "Hola".
        send(chat, " Hola ");
        Message got = bruno.next(chats);
        assertEquals("Hola", got.getBody());
        assertEquals("Ana", got.getSubject());
        // Position 1 holds the newest message in each check here; its status is 1 right after
        // sending and must reach 2 once Bruno's delivered event comes back, on screen and in
        // MessageListManager's stored copy.
        assertEquals(1, chat.adapter.getValueAt(1).msg_status);
        MessageEventManager.getInstanceFor(bruno.conn).sendDeliveredNotification(me.user_jid, got.getStanzaId());
        // waitFor keeps the app running until the condition holds or the time runs out, and
        // returns whether it held.
        assertTrue(AppHost.waitFor(() -> chat.adapter.getValueAt(1).msg_status == 2, 5000));
        assertEquals(2, MessageListManager.getInstance().getMessageById(chat, got.getStanzaId(), bruno.jid).msg_status);

        // An image: it is uploaded, and Bruno's phone gets its URL, which serves it.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        // An 8x8 PNG written to the cache dir is the picture handed back as the picker's result
        // below.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // A fresh collector is needed because next cancels the one it polled.
        chats = bruno.collect(MessageTypeFilter.CHAT);
        chat.findViewById(R.id.act_conversation_image_button).performClick();
        // The image button starts an activity for a result; the test answers that same intent with
        // RESULT_OK and the file's URI as data.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        AppHost.runServices();
        got = bruno.next(chats);
        // The upload's URL travels in the w:m:m extension's media_url value; a 200 on a plain GET
        // shows the server holds the file.
        String url = ((DefaultExtensionElement) got.getExtension("m", "w:m:m")).getValue("media_url");
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());

        // Bruno answers: the chat shows it and his phone gets the delivered event.
        PacketCollector events = bruno.collect(stanza -> stanza.getExtension("x", "jabber:x:event") != null);
        Message answer = bruno.say(me.user_jid, "¿Qué tal?");
        assertTrue(AppHost.waitFor(() -> "¿Qué tal?".equals(chat.adapter.getValueAt(1).msg_body), 5000));
        // The app answers an incoming chat message with a jabber:x:event whose stanza id must be
        // that of Bruno's message.
        MessageEvent delivered = bruno.<Message>next(events).getExtension("x", "jabber:x:event");
        assertEquals(answer.getStanzaId(), delivered.getStanzaId());

        // The erase is asked first: cancelled, nothing goes.
        shadowOf(chat).clickMenuItem(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.item_settings_save_cancel_text).performClick();
        // No started service means the cancelled erase sent nothing; the four rows are still
        // there.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertEquals(4, chat.adapter.getItemCount());

        // Confirmed, Bruno's phone gets the bomb and only the notice stays, with the time as the phone writes it.
        RecyclerView list = chat.findViewById(R.id.act_conversation_recycler);
        // The image row's view is taken before the erase, so the tap further down reaches a view
        // the erase has left behind.
        EditProfileActivityTest.row(list, 0);
        View image = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_msg_img);
        chats = bruno.collect(MessageTypeFilter.CHAT);
        shadowOf(chat).clickMenuItem(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.item_settings_save_text).performClick();
        AppHost.runServices();
        // The erase reaches Bruno as a chat message carrying the w:m:b extension.
        assertNotNull(bruno.<Message>next(chats).getExtension("m", "w:m:b"));
        assertEquals(2, chat.adapter.getItemCount());
        assertEquals(chat.getString(R.string.you_erased_conversation), chat.adapter.getValueAt(1).msg_body);
        // msg_time must equal msg_time_long formatted with a MEDIUM date and SHORT time in the
        // default locale.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(chat.adapter.getValueAt(1).msg_time_long)),
                chat.adapter.getValueAt(1).msg_time);
        // A tap on the erased image before the list is redrawn does nothing.
        shadowOf(chat).clearNextStartedActivities();
        image.performClick();
        // No activity started means the stale image view no longer opens anything.
        assertNull(shadowOf(chat).getNextStartedActivity());
        // Disconnecting keeps Bruno's session from outliving the test.
        bruno.conn.disconnect();
    }

    @Test
    public void channelChatSendsAndReceivesInTheRoom() throws Exception {
        signedIn("Ana");
        Peer bruno = new Peer("Bruno");
        // A channel's room as the server holds it, with Bruno in it.
        String room = JsonParser.parseString(Rest.send("GET", "channels?name=general", null)).getAsJsonObject().getAsJsonObject("_embedded")
                .getAsJsonArray("channels").get(0).getAsJsonObject().get("channel_jid").getAsString();
        // The room jid is the first channel the server lists for the name general, read from
        // _embedded.channels[0].channel_jid.
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(bruno.conn).getMultiUserChat(room);
        // Bruno joins first, under the nickname Bruno, so he is already in the room when Ana
        // arrives.
        muc.join("Bruno");

        // As a channel card does: join_room, then the chat.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(),
                RegistrationIntentService.class).setAction("join_room").putExtra("roomJid", room));
        ConversationActivity chat = open(room, "Sala", false);
        AppHost.runServices();
        // Running the services lets join_room run; Ana then shows as an occupant under the name
        // signedIn set.
        assertTrue(AppHost.waitFor(() -> muc.getOccupant(room + "/Ana") != null, 5000));

        // Blanks are no message: nothing goes, and the box keeps them.
        chat.messageToSend.setText("   ");
        chat.findViewById(R.id.act_conversation_send_button).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        // A blank message starts no service and the box keeps the spaces.
        assertEquals("   ", chat.messageToSend.getText().toString());

        PacketCollector group = bruno.collect(MessageTypeFilter.GROUPCHAT);
        send(chat, "Hola sala");
        Message got = bruno.next(group);
        assertEquals("Hola sala", got.getBody());
        // In the room the subject is the room name given to open ("Sala"), not the sender's name
        // as in the person chat.
        assertEquals("Sala", got.getSubject());

        Message answer = muc.createMessage();
        answer.setBody("Bienvenida");
        answer.setSubject("Sala");
        muc.sendMessage(answer);
        assertTrue(AppHost.waitFor(() -> "Bienvenida".equals(chat.adapter.getValueAt(1).msg_body), 5000));
        // The sender's name shown is Bruno's room nickname; the loop that follows checks that
        // every row from position 1 on has a sender name.
        assertEquals("Bruno", chat.adapter.getValueAt(1).msg_from_name);
        // The room's subject, sent on the join, made no line.
        for (int i = 1; i < chat.adapter.getItemCount(); i++)
            assertFalse(chat.adapter.getValueAt(i).msg_from_name.isEmpty());
        // Bruno's connection is closed at the end of the test.
        bruno.conn.disconnect();
    }
}
