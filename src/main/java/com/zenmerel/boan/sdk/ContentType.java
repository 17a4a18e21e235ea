/*
 * Keeps a Content-Type header value together with the charset parameter parsed from it.
 */
package com.zenmerel.boan.sdk;

import java.util.Locale;

public final class ContentType {

    private final String value;
    private final String charset;

    private ContentType(String value, String charset) {
        this.value = value;
        this.charset = charset;
    }

    public static ContentType parse(String value) {
        String charset = null;
        // value must be non-null. For text/html; charset="UTF-8" the charset becomes UTF-8, and if
        // several charset parameters appear, the last one wins.
        for (String param : value.split(";")) {
            String p = param.trim();
            if (p.toLowerCase(Locale.US).startsWith("charset=")) {
                charset = p.substring("charset=".length()).replace("\"", "").trim();
            }
        }
        return new ContentType(value.trim(), charset);
    }

    String charset(String defaultCharset) {
        // An absent or empty charset falls back to the caller's default.
        return charset == null || charset.length() == 0 ? defaultCharset : charset;
    }

    @Override
    public String toString() {
        return value;
    }
}
