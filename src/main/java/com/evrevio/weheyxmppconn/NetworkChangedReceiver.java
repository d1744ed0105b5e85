/*
 * Turns connectivity broadcasts into a single boolean passed to the listener given at
 * construction.
 */
package com.evrevio.weheyxmppconn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangedReceiver extends BroadcastReceiver {

    private boolean isConnected;
    private final NetworkChangedListener networkChanged;

    public NetworkChangedReceiver( NetworkChangedListener networkChanged ) {
        this.networkChanged = networkChanged;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast replayed at registration is skipped, so the listener hears only
        // changes that arrive afterwards.
        if (!isInitialStickyBroadcast()) {
            // Reset on each broadcast, so a missing ConnectivityManager or no active network
            // reports false; the listener is called on every such broadcast, even when the state
            // is unchanged.
            isConnected = false;

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                NetworkInfo network = cm.getActiveNetworkInfo();
                if (network != null && network.isConnectedOrConnecting()) {
                    isConnected = true;
                }
            }
            networkChanged.onNetWorkChanged(isConnected);
        }
    }
}
