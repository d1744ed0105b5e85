package com.evrevio.services.gcm;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.evrevio.managers.UserDataManager;
import com.evrevio.model.UserData;
import com.evrevio.model.EvrevioConstants;
import com.evrevio.sharedprefs.SharedPrefManager;

public class EvrevioGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from   SenderID of the sender.
     * @param data   Data bundle containing message data as key/value pairs.
     *               For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

         /* If the application has received the notification from topic "topicName" then "from" will be set
             to "/topics/topicName". */
        if (from != null && from.startsWith("/topics/")) {
            if (from.endsWith("new_update")) {
                if (data.getString("new_ver") != null) {
                    if (!"3.2.8".equals(data.getString("new_ver"))) {
                        new SharedPrefManager(this).setLastVer(data.getString("new_ver"));
                    }
                }
            }
        } else {
            // normal downstream message.
            if( data.getString("user_pass") != null ) {
                EvrevioConstants.XMPPPASS = data.getString("user_pass");
            } else if( data.getString("user_likes", null) != null ) {
                UserData mUserData = UserDataManager.getInstance().getUserData(this);

                int userLikes = mUserData.user_likes;

                try {
                    userLikes = Integer.parseInt( data.getString("user_likes", "") );
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                mUserData.user_likes = userLikes;

                UserDataManager.getInstance().updateUserData( mUserData, this );

            }
        }
    }
}
