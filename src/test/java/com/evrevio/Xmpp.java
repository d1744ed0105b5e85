package com.evrevio;

import com.evrevio.managers.UserDataManager;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.model.UserData;
import com.evrevio.services.EvrevioService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.util.XmppStringUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The XMPP side of the chat tests: the app's signed-in user once its EvrevioService is logged in,
 * and the other person, an account of the replacement server whose phone is a plain Smack
 * connection logged in as the app logs in (the local part of user_jid and user_pass).
 */
public final class Xmpp {

    private Xmpp() {
    }

    /** Each test is a new start of the app's process: its singletons and its XMPP connection go. */
    public static void newProcess() throws Exception {
        if (EvrevioService.xmppConn != null) {
            // Closed without telling the old service, which would connect again.
            ReflectionHelpers.<java.util.Set<?>>getField(EvrevioService.xmppConn, "connectionListeners").clear();
            EvrevioService.xmppConn.disconnect();
        }
        EvrevioService.xmppConn = null;
        for (String c : new String[]{"services.EvrevioListeners", "services.NotificationUtils", "managers.MessageListManager",
                "managers.ConversationListManager", "managers.FriendListManager", "managers.UserListManager",
                "managers.MomentListManager", "managers.EvrevioUtils", "managers.UserDataManager"})
            ReflectionHelpers.setStaticField(Class.forName("com.evrevio." + c), "INSTANCE", null);
        EvrevioConstants.FILE_BASE_DIR = null;
        EvrevioConstants.OWN_IMG_DIR = null;
        EvrevioConstants.OWN_IMG_THUMB_DIR = null;
        EvrevioConstants.ABSOLUTE_PENDING_DIR = null;
        EvrevioConstants.XMPPPASS = null;
    }

    public static boolean appOnline() {
        return EvrevioService.xmppConn != null && EvrevioService.xmppConn.isAuthenticated();
    }

    /** A signed-in app user with a display name (the channels' nickname), once the app is logged in to XMPP. */
    public static UserData signedIn(String name) throws Exception {
        UserData user = Accounts.signedIn();
        user.user_name = name;
        UserDataManager.getInstance().updateUserData(user, RuntimeEnvironment.getApplication());
        if (!AppHost.waitFor(Xmpp::appOnline, 10000)) throw new AssertionError("the app did not log in to XMPP");
        return user;
    }

    /** The other person: a new account of the replacement server, its phone logged in. */
    public static final class Peer {
        public final String id, jid, name;
        public final XMPPTCPConnection conn;

        public Peer(String name) throws Exception {
            JsonObject body = new JsonObject();
            body.addProperty("acc_type", "google");
            body.addProperty("social_id", "peer" + System.nanoTime());
            body.addProperty("user_name", name);
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + EvrevioConstants.HOST + "/evrevioApp/public/users").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            JsonObject user = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
            id = user.get("id_user").getAsString();
            jid = user.get("user_jid").getAsString();
            this.name = name;
            conn = login(jid, user.get("user_pass").getAsString(), "phone");
        }

        /** Waits (running the app meanwhile) for the next stanza to this phone that the filter takes. */
        @SuppressWarnings("unchecked")
        public <T extends Stanza> T next(PacketCollector collector) {
            Stanza[] got = {null};
            AppHost.waitFor(() -> (got[0] = collector.pollResult()) != null, 10000);
            collector.cancel();
            return (T) got[0];
        }

        public PacketCollector collect(StanzaFilter filter) {
            return conn.createPacketCollector(filter);
        }

        /** A chat message as the app sends one: the sender's name as subject, its user id in w:m:a. */
        public Message say(String to, String body) throws Exception {
            Message msg = new Message(to, Message.Type.chat);
            msg.setBody(body);
            msg.setSubject(name);
            DefaultExtensionElement idElem = new DefaultExtensionElement("m", "w:m:a");
            idElem.setValue("id", id);
            msg.addExtension(idElem);
            conn.sendStanza(msg);
            return msg;
        }

        /** A hey as the app sends one: POST /friends, then the subscription request. */
        public void hey(UserData to) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + EvrevioConstants.HOST + "/evrevioApp/public/friends").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(("{\"id_user\":\"" + id + "\",\"id_friend\":\"" + to.id_user + "\"}").getBytes(StandardCharsets.UTF_8));
            if (c.getResponseCode() != 201) throw new AssertionError("hey refused: " + c.getResponseCode());
            Presence hey = new Presence(Presence.Type.subscribe);
            hey.setTo(to.user_jid);
            conn.sendStanza(hey);
        }
    }

    /** A Smack connection as the app configures it, under another resource. */
    public static XMPPTCPConnection login(String jid, String pass, String resource) throws Exception {
        XMPPTCPConnection conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(XmppStringUtils.parseLocalpart(jid), pass)
                .setServiceName("evrevio.co").setHost(EvrevioConstants.XMPP_HOST).setPort(5222).setResource(resource)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        conn.connect().login();
        return conn;
    }
}
