/*
 * Stores and reads typed values in a single private SharedPreferences file named "file_name".
 * Every method opens that file from the given Context. Put methods write one key each with a
 * synchronous commit, while remove and clear use asynchronous apply. Reading a key with a
 * different type than it was written with makes SharedPreferences throw ClassCastException.
 */
package com.bradanix.xdsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 数据存储
 */
public class SP {
    private static String FILE_NAME = "file_name";

    public static SharedPreferences getSharedPreference(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String str, Boolean value) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putBoolean(str, value);
        // commit blocks until the write is stored, and its boolean result is ignored here; several
        // puts mean several separate writes.
        editor.commit();
    }

    public static void putInt(Context context, String str, int value) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putInt(str, value);
        editor.commit();
    }

    public static void putFloat(Context context, String str, float value) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putFloat(str, value);
        editor.commit();
    }

    public static void putLong(Context context, String str, long value) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putLong(str, value);
        editor.commit();
    }

    public static void putString(Context context, String str, String value) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putString(str, value);
        editor.commit();
    }

    public static String getString(Context context, String str, String defValue) {
        return getSharedPreference(context).getString(str, defValue);
    }

    public static int getInt(Context context, String str, int defValue) {
        return getSharedPreference(context).getInt(str, defValue);
    }

    /**
     * defValue is unboxed, so passing null throws NullPointerException; the same holds for
     * getBoolean and putBoolean.
     */
    public static float getFloat(Context context, String str, Float defValue) {
        return getSharedPreference(context).getFloat(str, defValue);
    }

    public static boolean getBoolean(Context context, String str, Boolean defValue) {
        return getSharedPreference(context).getBoolean(str, defValue);
    }

    public static long getLong(Context context, String str, long defValue) {
        return getSharedPreference(context).getLong(str, defValue);
    }

    public static void remove(Context context, String name) {
        // apply returns before the disk write, but a read from this process right after still sees
        // the change in memory.
        getSharedPreference(context).edit().remove(name).apply();
    }

    public static void clear(Context context) {
        getSharedPreference(context).edit().clear().apply();
    }
}
