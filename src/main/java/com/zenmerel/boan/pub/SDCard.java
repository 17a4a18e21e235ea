/*
 * Stores SDK values in one private preferences file. Reads return "", false or 0 for missing keys,
 * and every write is committed before returning.
 */
package com.zenmerel.boan.pub;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * SDK的持久化存储
 */
public class SDCard {
    private static final String PREFS_NAME = "boan_sdk_sdcard";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, Context ctx) {
        return prefs(ctx).getString(key, "");
    }

    public static void putString(String key, String value, Context ctx) {
        // commit writes on the calling thread, so a call from the UI thread blocks until the write
        // finishes.
        prefs(ctx).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, Context ctx) {
        return prefs(ctx).getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value, Context ctx) {
        prefs(ctx).edit().putBoolean(key, value).commit();
    }

    public static int getInt(String key, Context ctx) {
        return prefs(ctx).getInt(key, 0);
    }

    public static void putInt(String key, int value, Context ctx) {
        prefs(ctx).edit().putInt(key, value).commit();
    }

    /**
     * All entries go into one editor and a single commit. Each value is stored as its toString
     * text and a null value as an empty string, so numbers read back only through getString.
     */
    public static void putMapString(Map<String, Object> map, Context ctx) {
        final SharedPreferences.Editor editor = prefs(ctx).edit();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
        }
        editor.commit();
    }
}
