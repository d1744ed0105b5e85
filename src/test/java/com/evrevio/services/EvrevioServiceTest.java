package com.evrevio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.evrevio.AppHost;
import com.evrevio.Accounts;
import com.evrevio.Xmpp;
import com.evrevio.model.UserData;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.privacy.PrivacyListManager;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.util.XmppStringUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** J22: EvrevioService keeps the signed-in user connected to XMPP. */
@RunWith(RobolectricTestRunner.class)
public class EvrevioServiceTest {

    @Before
    public void setUp() throws Exception {
        Xmpp.newProcess();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopServices();
        Xmpp.newProcess();
    }

    @Test
    public void logsInCleansThePrivacyListAndReconnectsOnNetworkChange() throws Exception {
        // A new install has no jid or password: the service starts but doesn't connect.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), EvrevioService.class));
        AppHost.runServices();
        assertNull(EvrevioService.xmppConn);

        // Signed in, the service logs in with the stored jid and password.
        UserData user = Xmpp.signedIn("Ana");
        assertEquals(user.user_jid, XmppStringUtils.parseBareJid(EvrevioService.xmppConn.getUser()));

        // The user's block list holds a subscription rule and the server's jid, which a login drops.
        XMPPTCPConnection other = Xmpp.login(user.user_jid, user.user_pass, "other");
        PrivacyListManager lists = PrivacyListManager.getInstanceFor(other);
        String name = "blockList_" + XmppStringUtils.parseLocalpart(user.user_jid);
        lists.createPrivacyList(name, Arrays.asList(
                new PrivacyItem(PrivacyItem.Type.subscription, "none", false, 1),
                new PrivacyItem(PrivacyItem.Type.jid, "evrevio.co", false, 2),
                new PrivacyItem(PrivacyItem.Type.jid, "blocked@evrevio.co", false, 3)));

        // The network comes back: a new connection logs in.
        AbstractXMPPConnection before = EvrevioService.xmppConn;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppHost.waitFor(() -> EvrevioService.xmppConn != before && Xmpp.appOnline(), 10000));
        assertNotSame(before, EvrevioService.xmppConn);

        assertTrue(AppHost.waitFor(() -> lists.getPrivacyList(name).getItems().size() == 1, 10000));
        List<PrivacyItem> items = lists.getPrivacyList(name).getItems();
        assertEquals("blocked@evrevio.co", items.get(0).getValue());
        assertEquals(1, items.get(0).getOrder());
        other.disconnect();
    }
}
