// Stand-in for the repackaged Retrofit's RxJava 1 adapter: a Call as an Observable of its body, an error unless 2xx.
package com.square.retrofit;

import java.io.IOException;

import rx.Observable;

public final class RxJavaCallAdapterFactory {

    public static RxJavaCallAdapterFactory create() {
        return new RxJavaCallAdapterFactory();
    }

    <T> Observable<T> adapt(final Call<T> call) {
        return Observable.fromCallable(() -> {
            RetrofitResponse<T> response = call.execute();
            if (response.rawResponse.code < 200 || response.rawResponse.code >= 300) {
                throw new IOException("HTTP " + response.rawResponse.code + " " + response.rawResponse.message);
            }
            return response.body;
        });
    }
}
