// Stand-in for the repackaged Retrofit (2.0 beta) client: the base URL, the Gson converter, the Rx adapter and the HTTP client.
package com.square.retrofit;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;

public final class Retrofit {
    final String baseUrl;
    final Gson gson;
    final RxJavaCallAdapterFactory rxFactory;
    final OkHttpClient client = new OkHttpClient();

    Retrofit(String baseUrl, Gson gson, RxJavaCallAdapterFactory rxFactory) {
        this.baseUrl = baseUrl;
        this.gson = gson;
        this.rxFactory = rxFactory;
    }

    public static final class Builder {
        private String baseUrl;
        private Gson gson;
        private RxJavaCallAdapterFactory rxFactory;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder addConverterFactory(GsonConverterFactory factory) {
            this.gson = factory.gson;
            return this;
        }

        public Builder addCallAdapterFactory(RxJavaCallAdapterFactory factory) {
            this.rxFactory = factory;
            return this;
        }

        public Retrofit build() {
            return new Retrofit(baseUrl, gson, rxFactory);
        }
    }
}
