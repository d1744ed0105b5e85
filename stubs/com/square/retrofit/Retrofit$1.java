// Stand-in for the handler of the repackaged Retrofit's create(): each API method call becomes an HTTP request built from its annotations.
package com.square.retrofit;

import com.square.retrofit.http.Body;
import com.square.retrofit.http.GET;
import com.square.retrofit.http.HTTP;
import com.square.retrofit.http.Headers;
import com.square.retrofit.http.Multipart;
import com.square.retrofit.http.POST;
import com.square.retrofit.http.PUT;
import com.square.retrofit.http.Part;
import com.square.retrofit.http.Path;
import com.square.retrofit.http.QueryMap;
import com.square.retrofit.http.RequestBodyMod;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import rx.Observable;

public class Retrofit$1 implements InvocationHandler {
    private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");

    private final Retrofit retrofit;
    private final Class<?> service;

    public Retrofit$1(Retrofit retrofit, Class<?> service) {
        this.retrofit = retrofit;
        this.service = service;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() != service) {
            return method.invoke(this, args);
        }
        Request.Builder request = new Request.Builder();
        String httpMethod = null;
        String path = null;
        for (Annotation a : method.getAnnotations()) {
            if (a instanceof GET) {
                httpMethod = "GET";
                path = ((GET) a).value();
            } else if (a instanceof POST) {
                httpMethod = "POST";
                path = ((POST) a).value();
            } else if (a instanceof PUT) {
                httpMethod = "PUT";
                path = ((PUT) a).value();
            } else if (a instanceof HTTP) {
                httpMethod = ((HTTP) a).method();
                path = ((HTTP) a).path();
            } else if (a instanceof Headers) {
                for (String header : ((Headers) a).value()) {
                    int colon = header.indexOf(':');
                    request.addHeader(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                }
            }
        }

        Map<String, String> pathValues = new HashMap<>();
        Map<String, String> query = new LinkedHashMap<>();
        RequestBody body = null;
        MultipartBody.Builder parts = method.isAnnotationPresent(Multipart.class)
                ? new MultipartBody.Builder().setType(MultipartBody.FORM) : null;
        Annotation[][] paramAnnotations = method.getParameterAnnotations();
        for (int i = 0; i < paramAnnotations.length; i++) {
            Annotation a = paramAnnotations[i][0];
            if (a instanceof Path) {
                pathValues.put(((Path) a).value(), String.valueOf(args[i]));
            } else if (a instanceof QueryMap) {
                query.putAll((Map<String, String>) args[i]);
            } else if (a instanceof Body) {
                body = RequestBody.create(JSON, retrofit.gson.toJson(args[i]));
            } else if (a instanceof Part && args[i] != null) {
                // A file goes as a file part, with its name; any other body as a plain form field.
                String fileName = args[i] instanceof RequestBodyMod ? ((RequestBodyMod) args[i]).file.getName() : null;
                parts.addFormDataPart(((Part) a).value(), fileName, (RequestBody) args[i]);
            }
        }
        if (parts != null) {
            body = parts.build();
        }

        HttpUrl.Builder url = HttpUrl.get(retrofit.baseUrl).newBuilder();
        for (String segment : path.substring(1).split("/")) {
            url.addPathSegment(segment.startsWith("{") ? pathValues.get(segment.substring(1, segment.length() - 1)) : segment);
        }
        for (Map.Entry<String, String> entry : query.entrySet()) {
            url.addQueryParameter(entry.getKey(), entry.getValue());
        }
        request.url(url.build()).method(httpMethod, body);

        ParameterizedType returnType = (ParameterizedType) method.getGenericReturnType();
        Call<Object> call = new Call<>(retrofit, retrofit.client.newCall(request.build()), returnType.getActualTypeArguments()[0]);
        return returnType.getRawType() == Observable.class ? retrofit.rxFactory.adapt(call) : call;
    }
}
