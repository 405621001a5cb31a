/*
 * Receives either the fetched config as a key-value map or the failure.
 */
package com.calmenex.kuan.musicman.listener;

import java.util.HashMap;

/**
 * Both methods are called on the background request thread.
 */
public interface ConfigListener {

    void onLoaded(HashMap<String, String> map);

    void onFailed(Exception exception);
}
