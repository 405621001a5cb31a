/*
 * Records, per URL, the time it was last saved in a private "History" preferences file, and
 * supports listing, removing one entry and clearing all; writes use commit, so each call blocks
 * until stored.
 */
package com.calmenex.kuan.musicman.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class HistoryStore {
    /**
     * Opened when the class loads, so MyApplication's context must already exist.
     */
    private static SharedPreferences prefs = MyApplication.getContext().
            getSharedPreferences("History", Context.MODE_PRIVATE);

    private static Date date;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static void clearAll() {
        prefs.edit().clear().commit();
    }

    public static void saveTime(String url) {
        date = new Date(System.currentTimeMillis());
        // Saving a URL that is already stored overwrites its earlier time string.
        prefs.edit().putString(url,dateFormat.format(date)).commit();

    }

    public static Map<String,?> getAll() {
        return prefs.getAll();
    }

    public static void remove(String url) {
        prefs.edit().remove(url).commit();
    }

}
