/*
 * Shows a short toast through the application context, so callers need no Activity.
 */
package com.calmenex.kuan.musicman.utils;

import android.widget.Toast;

public class AndroidUtils {

    /**
     * Must be called on the UI thread.
     */
    public static void showToast(String text) {
        Toast.makeText(MyApplication.getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
