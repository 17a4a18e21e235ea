/*
 * Runs one HttpRequest on the owning HttpClient's thread pool through HttpURLConnection and
 * reports the outcome to an HttpCallback. enqueue submits a task that calls execute, which sends
 * the headers and any body, reads the whole response body as text, lower-cases the header names
 * and builds an HttpResponse. An IOException goes to onFailure; every status code, 4xx and 5xx
 * included, goes to onResponse.
 */
package com.zenmerel.boan.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class HttpCall {

    private final HttpClient client;
    private final HttpRequest request;

    HttpCall(HttpClient client, HttpRequest request) {
        this.client = client;
        this.request = request;
    }

    /**
     * Returns at once; the callback runs on an HttpClient pool thread, not the caller's thread.
     */
    public void enqueue(final HttpCallback callback) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpResponse response;
                try {
                    response = execute();
                } catch (IOException e) {
                    callback.onFailure(HttpCall.this, e);
                    return;
                }
                callback.onResponse(HttpCall.this, response);
            }
        });
    }

    private HttpResponse execute() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            conn.setConnectTimeout(client.connectTimeout);
            conn.setReadTimeout(client.readTimeout);
            conn.setRequestMethod(request.method);
            for (String[] header : request.headers) {
                conn.addRequestProperty(header[0], header[1]);
            }
            if (request.content != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", request.content.contentType.toString());
                // Fixed-length streaming sends a Content-Length header and streams the bytes
                // without the connection buffering the whole body.
                conn.setFixedLengthStreamingMode(request.content.content.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(request.content.content);
                } finally {
                    out.close();
                }
            }
            int code = conn.getResponseCode();
            // For codes of 400 or more the body is in the error stream; getErrorStream gives null
            // when the server sent no error body, and the body then stays empty.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] buffer = new byte[8 * 1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        body.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
            }
            Map<String, List<String>> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key; skipping it keeps only
                // real headers, stored lower-case so lookups do not depend on the server's casing.
                if (entry.getKey() != null) {
                    headers.put(entry.getKey().toLowerCase(Locale.US), entry.getValue());
                }
            }
            String contentType = conn.getContentType();
            // With no Content-Type header the body is decoded as UTF-8; otherwise the type's
            // charset is used, with UTF-8 passed as its default.
            String charset = contentType == null ? "UTF-8" : ContentType.parse(contentType).charset("UTF-8");
            return new HttpResponse(code, body.toString(charset), headers);
        } finally {
            // disconnect runs on success and on failure alike, after the body has been read in
            // full.
            conn.disconnect();
        }
    }
}
