// Stand-in for the repackaged Retrofit's Gson converter factory: the Gson that writes request bodies and reads response bodies.
package com.square.retrofit;

import com.google.gson.Gson;

public final class GsonConverterFactory {
    final Gson gson;

    private GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    public static GsonConverterFactory create(Gson gson) {
        return new GsonConverterFactory(gson);
    }
}
