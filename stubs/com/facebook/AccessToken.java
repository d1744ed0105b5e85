// Stand-in for the Facebook SDK's AccessToken: the token of a signed-in account, valid for 60 days
// like a long-lived Facebook token. It stands for the account's Graph "me" object.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {

    private static final long LIFETIME = 60L * 24 * 60 * 60 * 1000;

    final JSONObject account;
    private final long expires;

    public AccessToken(JSONObject account) {
        this.account = account;
        this.expires = System.currentTimeMillis() + LIFETIME;
    }

    public String getUserId() {
        return account.optString("id", null);
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }
}
