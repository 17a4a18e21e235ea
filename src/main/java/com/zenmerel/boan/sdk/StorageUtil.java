/*
 * Thin wrappers over StatFs; PatchManager checks getAvailableSpace, which leaves out reserved
 * blocks, before downloading.
 */
package com.zenmerel.boan.sdk;

import android.os.StatFs;

public final class StorageUtil {

    /** 分区空闲字节数(含系统保留块) */
    public static long getFreeSpace(String path) {
        return new StatFs(path).getFreeBytes();
    }

    /** 应用可用字节数 */
    public static long getAvailableSpace(String path) {
        return new StatFs(path).getAvailableBytes();
    }
}
