package com.evrevio.activity;

import com.evrevio.model.EvrevioConstants;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** What the replacement server holds for a user (GET users/{id}/{lat}/{lng}, the app's own-profile read). */
final class ServerUser {

    private ServerUser() {
    }

    static JsonObject get(String id) throws IOException {
        URL url = new URL("http://" + EvrevioConstants.HOST + "/evrevioApp/public/users/" + id + "/0/0");
        try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }
}
