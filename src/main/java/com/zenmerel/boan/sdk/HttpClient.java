/*
 * Supplies fixed 10-second connect and read timeouts and a cached thread pool that HttpCall uses
 * to run requests; newCall only pairs a request with this client.
 */
package com.zenmerel.boan.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 基于 HttpURLConnection 的简单 http 客户端, 请求在后台线程执行
 */
public class HttpClient {

    final int connectTimeout = 10 * 1000;
    final int readTimeout = 10 * 1000;
    final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "HttpClient");
            // Daemon threads keep pending requests from holding the JVM open at exit.
            thread.setDaemon(true);
            return thread;
        }
    });

    public HttpCall newCall(HttpRequest request) {
        return new HttpCall(this, request);
    }
}
