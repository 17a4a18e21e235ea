/*
 * Static logging wrappers over android.util.Log that drop null or empty messages. isDebug gates i,
 * d, e and v, with either a fixed "LogUtil" tag or a given one. isOutLog gates d_permission, and c
 * ignores both flags. Both flags are public and mutable, so setting one affects every caller at
 * once.
 */
package com.bradanix.xdsdk.utils;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

public class LogUtil {
    private static final String TAG = "LogUtil";
    public static boolean isDebug = true;

    public static boolean isOutLog = true;

    /**
     * Throwing here blocks creation even through reflection.
     */
    private LogUtil() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static void i(String msg) {
        if (isDebug && !TextUtils.isEmpty(msg))
            Log.i(TAG, msg);
    }

    public static void d(String msg) {
        if (isDebug && !TextUtils.isEmpty(msg))
            Log.d(TAG, msg);
    }

    public static void e(String msg) {
        if (isDebug && !TextUtils.isEmpty(msg))
            Log.e(TAG, msg);
    }

    public static void v(String msg) {
        if (isDebug && !TextUtils.isEmpty(msg))
            Log.v(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (isDebug && !TextUtils.isEmpty(msg))
            Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (isDebug && !TextUtils.isEmpty(msg))
            Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (isDebug && !TextUtils.isEmpty(msg))
            Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (isDebug && !TextUtils.isEmpty(msg))
            Log.v(tag, msg);
    }

    public static void c(String tag, String msg) {
        if (TextUtils.isEmpty(msg)) return;
        // On a device whose Build.MODEL equals this exact literal the message goes out at error
        // level; every other device gets debug.
        if (Build.MODEL.equals("Nexus 5")) {
            Log.e(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }

    public static void d_permission(String tag, String msg) {
        if (isOutLog && !TextUtils.isEmpty(msg)) {
            Log.d(tag, msg);
        }
    }
}
