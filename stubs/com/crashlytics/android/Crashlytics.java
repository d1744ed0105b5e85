// Stand-in for Crashlytics (Fabric): no crash-report service can be had, so log lines and keys are
// written to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }
}
