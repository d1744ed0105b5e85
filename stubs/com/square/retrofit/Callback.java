// Stand-in for the repackaged Retrofit's Callback: the answer to Call.enqueue, delivered on the main thread.
package com.square.retrofit;

public interface Callback<T> {
    void onResponse(RetrofitResponse<T> response, Retrofit retrofit);

    void onFailure(Throwable t);
}
