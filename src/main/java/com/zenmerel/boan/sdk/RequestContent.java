/*
 * Pairs a content type with body bytes for HttpRequest; create encodes the text in the charset
 * named by the type, with UTF-8 given as default, and FormContent extends this class.
 */
package com.zenmerel.boan.sdk;

import java.io.UnsupportedEncodingException;

public class RequestContent {

    final ContentType contentType;
    final byte[] content;

    RequestContent(ContentType contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }

    public static RequestContent create(ContentType contentType, String content) {
        try {
            return new RequestContent(contentType, content.getBytes(contentType.charset("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset name surfaces as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
