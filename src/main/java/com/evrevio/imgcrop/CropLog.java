/*
 * Writes crop errors to the Android error log under one fixed tag, optionally with a throwable.
 */
package com.evrevio.imgcrop;

import android.util.Log;

public class CropLog {

    private static final String TAG = "android-crop";

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable t) {
        Log.e(TAG, message, t);
    }
}
