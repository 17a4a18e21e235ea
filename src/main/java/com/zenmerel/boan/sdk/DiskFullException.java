/*
 * Reports that free bytes fall short of a download's size, giving both byte counts in the message.
 */
package com.zenmerel.boan.sdk;

import java.io.IOException;

/**
 * 存储空间不足以保存下载文件
 */
public class DiskFullException extends IOException {

    public DiskFullException(long need, long free) {
        super(String.format("disk full, need=%d, free=%d", need, free));
    }
}
