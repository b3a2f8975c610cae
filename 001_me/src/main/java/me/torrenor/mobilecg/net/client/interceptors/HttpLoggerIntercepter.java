/*
 * OkHttp interceptor that writes each exchange to the debug log at the chosen level and otherwise
 * passes requests and responses on unchanged. intercept logs the request, times the rest of the
 * chain, then logs the response; setLevel may be called from any thread.
 */
package me.torrenor.mobilecg.net.client.interceptors;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import me.torrenor.mobilecg.util.Utils;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

/**
 * Logs HTTP traffic through Utils.debug: BASIC the request and response lines, HEADERS also
 * the headers, BODY also text bodies (binary and multipart bodies are only counted).
 */
public class HttpLoggerIntercepter implements Interceptor {

    public enum Level {
        NONE, BASIC, HEADERS, BODY
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final long MAX_BODY_LOG = 64 * 1024;

    /**
     * NONE by default, so intercept does no extra work until setLevel is called.
     */
    private volatile Level level = Level.NONE;

    public HttpLoggerIntercepter setLevel(Level level) {
        // null is stored as NONE, so intercept never sees a null level.
        this.level = level == null ? Level.NONE : level;
        return this;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Read once into a local, so one exchange is logged at one level even if setLevel runs
        // meanwhile.
        Level level = this.level;
        Request request = chain.request();
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        boolean logHeaders = level == Level.HEADERS || level == Level.BODY;
        boolean logBody = level == Level.BODY;

        RequestBody requestBody = request.body();
        // contentLength is -1 when the body's length is unknown.
        Utils.debug("--> " + request.method() + " " + request.url()
                + (requestBody != null ? " (" + requestBody.contentLength() + "-byte body)" : ""));
        if (logHeaders) {
            logHeaders(request.headers());
            // Only text bodies are copied into a buffer and printed; a multipart/form-data body
            // fails isText, so only its length is shown.
            if (logBody && requestBody != null && isText(requestBody.contentType())) {
                Buffer buffer = new Buffer();
                requestBody.writeTo(buffer);
                Utils.debug(buffer.readString(charset(requestBody.contentType())));
            }
            Utils.debug("--> END " + request.method());
        }

        // The time runs until chain.proceed returns; reading the body later is not counted.
        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            Utils.debug("<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

        ResponseBody responseBody = response.body();
        Utils.debug("<-- " + response.code() + " " + response.message() + " " + response.request().url()
                + " (" + tookMs + "ms)");
        if (logHeaders) {
            logHeaders(response.headers());
            if (logBody && responseBody != null && isText(responseBody.contentType())
                    && !"gzip".equalsIgnoreCase(response.header("Content-Encoding"))) {
                BufferedSource source = responseBody.source();
                // request buffers up to MAX_BODY_LOG bytes without consuming them, and reading a
                // clone leaves the buffer whole for whoever reads the body next.
                source.request(MAX_BODY_LOG);
                Buffer buffer = source.buffer();
                if (buffer.size() <= MAX_BODY_LOG) {
                    Utils.debug(buffer.clone().readString(charset(responseBody.contentType())));
                } else {
                    Utils.debug("(body over " + MAX_BODY_LOG + " bytes not logged)");
                }
            }
            Utils.debug("<-- END HTTP");
        }
        return response;
    }

    private void logHeaders(Headers headers) {
        for (int i = 0; i < headers.size(); i++) {
            Utils.debug(headers.name(i) + ": " + headers.value(i));
        }
    }

    private static boolean isText(MediaType type) {
        if (type == null) {
            return false;
        }
        String subtype = type.subtype().toLowerCase();
        return "text".equals(type.type()) || subtype.contains("json") || subtype.contains("xml")
                || subtype.contains("x-www-form-urlencoded");
    }

    private static Charset charset(MediaType type) {
        // Without a content type, or without a charset parameter, bodies are decoded as UTF-8.
        return type == null ? UTF8 : type.charset(UTF8);
    }
}
