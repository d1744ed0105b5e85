// Stand-in for Google Play services' Status: the outcome code of a call.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * A stand-in status never carries a resolution (there is no settings dialog to show), so there
     * is nothing to start.
     */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
    }
}
