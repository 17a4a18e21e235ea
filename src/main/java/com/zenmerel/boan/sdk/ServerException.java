/*
 * Thrown for 5xx replies; PatchManager retries these downloads.
 */
package com.zenmerel.boan.sdk;

import java.io.IOException;

/**
 * 服务器错误 (5xx)
 */
public class ServerException extends IOException {

    public ServerException(int code, String url) {
        super(String.format("server error, code=%d, url=%s", code, url));
    }
}
