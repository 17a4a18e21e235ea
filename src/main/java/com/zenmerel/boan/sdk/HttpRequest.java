/*
 * Describes one request built through Builder: URL, method, ordered header pairs and an optional
 * body, which HttpCall reads directly through the package-private fields.
 */
package com.zenmerel.boan.sdk;

import java.util.ArrayList;
import java.util.List;

public final class HttpRequest {

    final String url;
    final String method;
    final List<String[]> headers;
    final RequestContent content;

    private HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        // Copies the header list so later addHeader calls on the same builder do not change a
        // request already built.
        this.headers = new ArrayList<>(builder.headers);
        this.content = builder.content;
    }

    public static final class Builder {
        private String url;
        /**
         * Defaults to GET with no body; post sets both method and body, and get clears the body
         * again.
         */
        private String method = "GET";
        private final List<String[]> headers = new ArrayList<>();
        private RequestContent content;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder get() {
            this.method = "GET";
            this.content = null;
            return this;
        }

        public Builder post(RequestContent content) {
            this.method = "POST";
            this.content = content;
            return this;
        }

        public Builder addHeader(String name, String value) {
            // Headers are kept as name/value pairs in order, so a repeated name is sent once per
            // pair through addRequestProperty.
            headers.add(new String[]{name, value});
            return this;
        }

        public HttpRequest build() {
            // Only the URL is checked; a POST with null content is built and sent without a body.
            if (url == null) throw new IllegalStateException("url == null");
            return new HttpRequest(this);
        }
    }
}
