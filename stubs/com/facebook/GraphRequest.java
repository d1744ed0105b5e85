// Stand-in for the Facebook SDK's GraphRequest: no Graph API can be had, so the "me" request
// answers, on the main thread, the fields asked for in the "fields" parameter (and "id") from the
// account the access token stands for.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject me = new JSONObject();
        try {
            me.put("id", accessToken.getUserId());
            // Top-level names of the fields list: "albums.fields(name,...)" asks for "albums".
            String fields = parameters.getString("fields", "name");
            int depth = 0;
            int start = 0;
            for (int i = 0; i <= fields.length(); i++) {
                char c = i < fields.length() ? fields.charAt(i) : ',';
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                } else if (c == ',' && depth == 0) {
                    String name = fields.substring(start, i).split("[.(]")[0].trim();
                    if (accessToken.account.has(name)) {
                        me.put(name, accessToken.account.get(name));
                    }
                    start = i + 1;
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me, new GraphResponse());
            }
        });
    }
}
