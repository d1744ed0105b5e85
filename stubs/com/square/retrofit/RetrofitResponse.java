// Stand-in for the repackaged Retrofit's Response: the HTTP status (rawResponse) and the converted body, null unless 2xx.
package com.square.retrofit;

public final class RetrofitResponse<T> {
    public final RawResponse rawResponse;
    public final T body;

    RetrofitResponse(int code, String message, T body) {
        this.rawResponse = new RawResponse(code, message);
        this.body = body;
    }

    public static final class RawResponse {
        public final int code;
        public final String message;

        RawResponse(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }
}
