package com.evrevio;

import android.app.Application;
import android.util.Log;

import com.evrevio.managers.EvrevioUtils;
import com.evrevio.weheyxmppconn.RetrofitAdapter;

import java.io.File;

/**
 * Application class named in the manifest. At start it sets up the REST client and creates the
 * folders under the files dir that the app writes into. The analytics service is not available,
 * so screen views and events are only logged.
 */
public class EvrevioApplication extends Application {

    private static final String TAG = "EvrevioApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        RetrofitAdapter.init();

        // mkdirs creates the parents too, so the base folder comes with the pending one.
        EvrevioUtils utils = EvrevioUtils.getInstance();
        new File(utils.getPendingDirPath(this)).mkdirs();
        new File(utils.getOwnImgPath(this)).mkdirs();
        new File(utils.getOwnImgThumbPath(this)).mkdirs();
    }

    public void trackScreenView(String screenName) {
        Log.i(TAG, "screen: " + screenName);
    }

    public void trackEvent(String category, String action, String label, long value) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label + " / " + value);
    }
}
