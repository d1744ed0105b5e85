// Stand-in for the repackaged Retrofit's file body: a RequestBody that sends a file, as a file part with its name when it is a @Part.
package com.square.retrofit.http;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public final class RequestBodyMod extends RequestBody {
    public final File file;
    private final MediaType contentType;

    private RequestBodyMod(MediaType contentType, File file) {
        this.contentType = contentType;
        this.file = file;
    }

    public static RequestBodyMod create(MediaType contentType, File file) {
        return new RequestBodyMod(contentType, file);
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        try (Source source = Okio.source(file)) {
            sink.writeAll(source);
        }
    }
}
