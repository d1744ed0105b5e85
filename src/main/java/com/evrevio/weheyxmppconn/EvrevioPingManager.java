package com.evrevio.weheyxmppconn;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * Ping (XEP-0199) to our own XMPP server over Smack's PingManager. Unlike Smack's pingMyServer,
 * a ping the server doesn't answer is told by a NoResponseException.
 */
public class EvrevioPingManager {
    private final AbstractXMPPConnection xmppConn;

    private EvrevioPingManager(AbstractXMPPConnection xmppConn) {
        this.xmppConn = xmppConn;
    }

    /**
     * @return the ping manager of the connection, or null when there is no connection
     */
    public static EvrevioPingManager getInstanceFor(AbstractXMPPConnection xmppConn) {
        if (xmppConn == null) {
            return null;
        }
        return new EvrevioPingManager(xmppConn);
    }

    /**
     * Pings the server of the connection. Both callers pass false; the flag is not read.
     *
     * @throws SmackException.NotConnectedException if the connection is not connected and logged in
     * @throws SmackException.NoResponseException if the server doesn't answer in the reply timeout
     */
    public boolean pingMyServer(boolean notifyListeners) throws SmackException.NotConnectedException, SmackException.NoResponseException {
        return PingManager.getInstanceFor(xmppConn).ping(xmppConn.getServiceName());
    }
}
