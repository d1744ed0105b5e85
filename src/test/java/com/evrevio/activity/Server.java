package com.evrevio.activity;

import com.evrevio.model.EvrevioConstants;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** What the replacement server answers to a GET of a path under /evrevioApp/public/ (null for an error). */
final class Server {

    private Server() {
    }

    static JsonObject get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + EvrevioConstants.HOST + "/evrevioApp/public/" + path).openConnection();
        if (c.getResponseCode() >= 400) return null;
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    /** The user as the app reads its own profile (users/{id}/{lat}/{lng}). */
    static JsonObject user(String id) throws IOException {
        return get("users/" + id + "/0/0");
    }
}
