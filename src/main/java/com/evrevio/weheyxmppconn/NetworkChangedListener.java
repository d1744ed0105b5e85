/*
 * Callback told whether a network is connected or connecting.
 */
package com.evrevio.weheyxmppconn;

public interface NetworkChangedListener {
    void onNetWorkChanged(boolean mIsConnected);
}
