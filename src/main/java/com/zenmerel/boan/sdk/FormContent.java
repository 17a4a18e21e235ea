/*
 * Builds an application/x-www-form-urlencoded request body: the Builder URL-encodes each name and
 * value as UTF-8 and joins pairs with '&', and build() turns the text into UTF-8 bytes for
 * RequestContent.
 */
package com.zenmerel.boan.sdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * application/x-www-form-urlencoded 表单, UTF-8 编码
 */
public final class FormContent extends RequestContent {

    private FormContent(byte[] content) {
        super(ContentType.parse("application/x-www-form-urlencoded"), content);
    }

    public static final class Builder {
        private final StringBuilder form = new StringBuilder();

        public Builder add(String name, String value) {
            try {
                // The separator goes only between pairs, so add("a", "1") then add("b", "x y")
                // gives a=1&b=x+y.
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // The JVM is required to support UTF-8, so this wraps an exception that is not
                // expected in practice.
                throw new IllegalStateException(e);
            }
            return this;
        }

        public FormContent build() {
            try {
                return new FormContent(form.toString().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
