// Stand-in for the repackaged Retrofit's Call: one HTTP request, run here (execute) or on a background thread (enqueue).
package com.square.retrofit;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Response;

public final class Call<T> {
    private final Retrofit retrofit;
    private final okhttp3.Call call;
    private final Type bodyType;

    Call(Retrofit retrofit, okhttp3.Call call, Type bodyType) {
        this.retrofit = retrofit;
        this.call = call;
        this.bodyType = bodyType;
    }

    public RetrofitResponse<T> execute() throws IOException {
        try (Response raw = call.execute()) {
            return convert(raw);
        }
    }

    public void enqueue(final Callback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(okhttp3.Call c, Response raw) {
                try (Response r = raw) {
                    final RetrofitResponse<T> response = convert(r);
                    main.post(() -> callback.onResponse(response, retrofit));
                } catch (RuntimeException e) {
                    main.post(() -> callback.onFailure(e));
                }
            }

            @Override
            public void onFailure(okhttp3.Call c, IOException e) {
                main.post(() -> callback.onFailure(e));
            }
        });
    }

    private RetrofitResponse<T> convert(Response raw) {
        T body = null;
        if (raw.isSuccessful() && bodyType != Void.class) {
            body = retrofit.gson.fromJson(raw.body().charStream(), bodyType);
        }
        return new RetrofitResponse<>(raw.code(), raw.message(), body);
    }
}
