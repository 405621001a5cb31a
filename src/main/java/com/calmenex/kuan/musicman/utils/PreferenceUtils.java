/*
 * Each call opens the named private SharedPreferences file through the application context, then
 * reads or writes one key. Getters return the given default when the key is absent. Writes use
 * commit(), which stores synchronously and blocks the calling thread until the write is done.
 */
package com.calmenex.kuan.musicman.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one key of the named preferences file ("Set", "Other").
 */
public class PreferenceUtils {

    private static SharedPreferences getPrefs(String name) {
        return MyApplication.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(String name, String key, String defValue) {
        return getPrefs(name).getString(key, defValue);
    }

    public static boolean getBoolean(String name, String key, boolean defValue) {
        return getPrefs(name).getBoolean(key, defValue);
    }

    public static void putString(String name, String key, String value) {
        getPrefs(name).edit().putString(key, value).commit();
    }

    public static void putBoolean(String name, String key, boolean value) {
        getPrefs(name).edit().putBoolean(key, value).commit();
    }
}
