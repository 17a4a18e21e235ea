/*
 * Keeps per-archive done flags in a private SharedPreferences file keyed by archive path. The
 * worker uses them to skip archives already applied and, at the end, to list and clear them.
 */
package com.zenmerel.boan.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public final class UnzipCacheStore {

    private static final String PREFS_NAME = "download_sdcard_cache_unzip";  //解压增量包的数据结构

    public static void putFlag(String key, boolean value, Context context) {
        final SharedPreferences.Editor ed = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        ed.putBoolean(key, value);
        // commit writes synchronously, so the flag is stored before the next archive is handled.
        ed.commit();
    }

    public static void clearAll(Context context) {
        final SharedPreferences.Editor ed = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        ed.clear();
        ed.commit();
    }

    public static Map<String, ?> getAll(Context context) {
        return context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).getAll();
    }

    public static boolean getFlag(String key, Context context) {
        return context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).getBoolean(key, false);
    }

}
