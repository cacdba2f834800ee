package com.valtaria.utils;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.GzipSource;
import okio.Okio;

public final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * The body of the response, unzipped when it came gzipped. The response is closed.
     */
    public static String unzipResponse(Response response) throws IOException {
        try (ResponseBody body = response.body()) {
            if (body == null)
                return "";
            if ("gzip".equalsIgnoreCase(response.header("Content-Encoding")))
                return Okio.buffer(new GzipSource(body.source())).readUtf8();
            return body.string();
        }
    }
}
