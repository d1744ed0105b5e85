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

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Base of the chat tests: each test is a new start of the app's process (its singletons and XMPP
 * connection go); the other person (Peer) is a server account whose phone is a Smack connection.
 */
public abstract class Xmpp extends AppTest {

    public static boolean appOnline() {
        return EvrevioService.xmppConn != null && EvrevioService.xmppConn.isAuthenticated();
    }

    /** A signed-in app user with a name (the channels' nickname), once the app is logged in to XMPP. */
    public static UserData signedIn(String name) throws Exception {
        UserData user = Accounts.signedIn();
        user.user_name = name;
        UserDataManager.getInstance().updateUserData(user, RuntimeEnvironment.getApplication());
        if (!AppHost.waitFor(Xmpp::appOnline, 10000)) throw new AssertionError("the app did not log in to XMPP");
        return user;
    }

    /** POSTs JSON to the replacement server; the answer's status and body. */
    public static JsonObject post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + EvrevioConstants.HOST + "/evrevioApp/public/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        JsonObject answer = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        answer.addProperty("status", c.getResponseCode());
        return answer;
    }

    /** A Smack connection as the app makes it (the local part of the jid as user name), under another resource. */
    public static XMPPTCPConnection login(String jid, String pass, String resource) throws Exception {
        XMPPTCPConnection conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(XmppStringUtils.parseLocalpart(jid), pass)
                .setServiceName("evrevio.co").setHost(EvrevioConstants.XMPP_HOST).setPort(5222).setResource(resource)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        conn.connect().login();
        return conn;
    }

    /** The other person: a new account of the replacement server, its phone logged in. */
    public static final class Peer {
        public final String id, jid, name;
        public final XMPPTCPConnection conn;

        public Peer(String name) throws Exception {
            JsonObject user = post("users", "{\"acc_type\":\"google\",\"social_id\":\"peer" + System.nanoTime() + "\",\"user_name\":\"" + name + "\"}");
            id = user.get("id_user").getAsString();
            jid = user.get("user_jid").getAsString();
            this.name = name;
            conn = login(jid, user.get("user_pass").getAsString(), "phone");
        }

        public PacketCollector collect(StanzaFilter filter) {
            return conn.createPacketCollector(filter);
        }

        /** Waits (running the app meanwhile) for the collector's next stanza to this phone. */
        @SuppressWarnings("unchecked")
        public <T extends Stanza> T next(PacketCollector collector) {
            Stanza[] got = {null};
            AppHost.waitFor(() -> (got[0] = collector.pollResult()) != null, 10000);
            collector.cancel();
            return (T) got[0];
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
            post("friends", "{\"id_user\":\"" + id + "\",\"id_friend\":\"" + to.id_user + "\"}");
            Presence hey = new Presence(Presence.Type.subscribe);
            hey.setTo(to.user_jid);
            conn.sendStanza(hey);
        }
    }
}
