/*
 * Decides where the app opens at launch. If the stored user has a jid and an id and isSended is
 * set, it starts EvrevioService and sends a "check_profile" request to RegistrationIntentService,
 * then waits for a local broadcast with the same action. That broadcast's "prof_ok" extra chooses
 * the search screen or the profile editor; a user without that data goes to GetAccessActivity
 * instead. startCorrespondingActivity turns a numeric code into the next screen and closes the
 * splash, and onResume/onPause bracket Facebook app-event logging.
 */
package com.evrevio.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.evrevio.R;
import com.evrevio.managers.UserDataManager;
import com.evrevio.model.UserData;
import com.evrevio.services.EvrevioService;
import com.evrevio.services.gcm.RegistrationIntentService;

public class SplashActivity extends Activity {

    private static final String TAG = SplashActivity.class.getSimpleName();
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
        final UserData userData = UserDataManager.getInstance().getUserData(this);

        // All three checks must pass: an empty jid or id, or isSended being false, sends the user
        // to the access screen instead.
        if (!TextUtils.isEmpty(userData.user_jid) && userData.isSended
                                                && !TextUtils.isEmpty(userData.id_user)) {
            // Tags later crash reports with this user's id.
            Crashlytics.setString("userid", userData.id_user);
            //Start service and check if the user has profile
            startService(new Intent(this, EvrevioService.class));
            Intent checkProfileIntent = new Intent(this, RegistrationIntentService.class);
            checkProfileIntent.setAction("check_profile");
            startService(checkProfileIntent);

            //define broadcastReceiver
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast with a different action or no extras is ignored, so the splash
                    // stays on screen until a matching result arrives.
                    if ("check_profile".equals(intent.getAction()) && intent.getExtras() != null) {
                        //If user has profile, open Search activity, else open Edit profile activity
                        if (intent.getExtras().getBoolean("prof_ok")) {
                            // getBoolean returns false when "prof_ok" is absent, so an extras
                            // bundle without it takes the edit-profile path (code 2).
                            startCorrespondingActivity(0);
                        } else {
                            startCorrespondingActivity(2);
                        }
                    }
                }
            };
            // Registered until onDestroy, so a result that comes while the screen is paused or
            // stopped still moves on.
            IntentFilter intentFilter = new IntentFilter("check_profile");
            LocalBroadcastManager.getInstance(this).
                    registerReceiver(mBroadcastReceiver, intentFilter);

        } else {
            //No user found, open GetAccess and finish
            startCorrespondingActivity(1);
            finish();
        }
    }

    /**
     * Codes: 1 opens GetAccessActivity, 2 opens EditProfileActivity on top of SearchActivity, and
     * any other value (0 here) falls to default and opens SearchActivity. Every path finishes the
     * splash, so Back never returns to it.
     */
    private void startCorrespondingActivity(int activityType) {
        Intent intent=null;
        switch (activityType){
            default:
                intent = new Intent(this, SearchActivity.class);
                break;
            case 2:
                // Builds a back stack of SearchActivity, then the manifest parents of
                // EditProfileActivity, then EditProfileActivity, so Back from the editor leads to
                // search. startActivities launches them all, which is why this case returns
                // instead of reaching startActivity below.
                TaskStackBuilder sBuilder = TaskStackBuilder.create(this);
                Intent i1 = new Intent(this, SearchActivity.class);
                sBuilder.addNextIntent(i1);
                sBuilder.addParentStack(EditProfileActivity.class);
                Intent sampleIntent = new Intent(this, EditProfileActivity.class);
                sBuilder.addNextIntent(sampleIntent);
                sBuilder.startActivities();
                finish();
                return;

            case 1:
                intent = new Intent(this, GetAccessActivity.class);
                break;
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activateApp in onResume so that Facebook session time covers only the
        // periods when the splash is in the foreground.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops broadcast delivery, so no screen switch can start after this activity is
        // destroyed.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }
}
