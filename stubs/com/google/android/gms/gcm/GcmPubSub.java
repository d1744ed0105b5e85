// Stand-in for Google Play services' GcmPubSub: no push service can be had, so the topics a token
// subscribes to are kept in SharedPreferences.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {

    private final SharedPreferences prefs;

    private GcmPubSub(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context.getApplicationContext());
    }

    public synchronized void subscribe(String registrationToken, String topic, Bundle extras)
            throws IOException {
        String key = "topics|" + registrationToken;
        Set<String> topics = new HashSet<>(prefs.getStringSet(key, new HashSet<String>()));
        topics.add(topic);
        prefs.edit().putStringSet(key, topics).commit();
    }
}
