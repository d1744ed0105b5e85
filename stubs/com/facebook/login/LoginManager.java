// Stand-in for the Facebook SDK's LoginManager: no Facebook login can be had. The account that
// logs in is set with setAccount (by the start command or a test) as its Graph "me" object (id,
// name, birthday, gender, albums); a login answers the registered callback with it at once, or
// with onCancel when none is set.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();
    private static JSONObject account;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The account that the next logins yield; null means the user cancels. */
    public static void setAccount(JSONObject me) {
        account = me;
    }

    public void registerCallback(CallbackManager callbackManager,
                                 FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (callback == null) {
            return;
        }
        if (account == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(new LoginResult(new AccessToken(account)));
        }
    }
}
