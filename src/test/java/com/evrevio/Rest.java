package com.evrevio;

import com.evrevio.model.EvrevioConstants;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** What another device of a user does on the replacement server: edit the profile, post a moment, read the moments. */
public final class Rest {

    private static final String BASE = "http://" + EvrevioConstants.HOST + "/evrevioApp/public/";
    private static final OkHttpClient client = new OkHttpClient();

    private Rest() {
    }

    public static String send(String method, String path, RequestBody body) throws IOException {
        try (Response r = client.newCall(new Request.Builder().url(BASE + path).method(method, body).build()).execute()) {
            if (!r.isSuccessful()) throw new IOException(method + " " + path + " -> " + r.code());
            return r.body().string();
        }
    }

    /** The user as the app reads its own profile (users/{id}/{lat}/{lng}). */
    public static JsonObject user(String id) throws IOException {
        return new JsonParser().parse(send("GET", "users/" + id + "/0/0", null)).getAsJsonObject();
    }

    public static void putUser(String id, String json) throws IOException {
        send("PUT", "users/" + id, RequestBody.create(MediaType.parse("application/json"), json));
    }

    /** A small JPEG, as a camera would write it. */
    public static byte[] jpeg() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Posts a photo moment as the user's own phone would; returns the server's reply. */
    public static String postMoment(String userId, String caption) throws IOException {
        return send("POST", "moments", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("content_file", "m.jpg", RequestBody.create(MediaType.parse("image/jpeg"), jpeg()))
                .addFormDataPart("user_id", userId).addFormDataPart("caption", caption).build());
    }

    public static String moments(String viewerId) throws IOException {
        return send("GET", "moments?userId=" + viewerId, null);
    }
}
