/*
 * Wraps the status code, the body text already decoded and the lower-cased header map produced by
 * HttpCall; the body is read in full before construction, so string() can be called any number of
 * times.
 */
package com.zenmerel.boan.sdk;

import java.util.List;
import java.util.Map;

public final class HttpResponse {

    private final int code;
    private final Body body;
    private final Headers headers;

    HttpResponse(int code, String body, Map<String, List<String>> headers) {
        this.code = code;
        this.body = new Body(body);
        this.headers = new Headers(headers);
    }

    public boolean isSuccessful() {
        // Only 2xx counts as success; e.g. 304 or 404 gives false, though both arrive through
        // onResponse.
        return code >= 200 && code < 300;
    }

    public int code() {
        return code;
    }

    public Body body() {
        return body;
    }

    public Headers headers() {
        return headers;
    }

    public static final class Body {
        private final String content;

        Body(String content) {
            this.content = content;
        }

        public String string() {
            return content;
        }
    }

    public static final class Headers {
        private final Map<String, List<String>> multimap;

        Headers(Map<String, List<String>> multimap) {
            this.multimap = multimap;
        }

        public Map<String, List<String>> toMultimap() {
            // Returns the map itself, so changes a caller makes show in this response.
            return multimap;
        }
    }
}
