/*
 * Thrown for a reply that is neither 200 nor 5xx; PatchManager does not retry it.
 */
package com.zenmerel.boan.sdk;

import java.io.IOException;

/**
 * 服务器的其他错误应答 (非 200, 非 5xx)
 */
public class ResponseException extends IOException {

    public ResponseException(int code, String url) {
        super(String.format("bad response, code=%d, url=%s", code, url));
    }
}
