/*
 * Receives a request's raw response body, or the exception that ended it.
 */
package com.calmenex.kuan.musicman.listener;

public interface RequestCallback {

    void onSuccess(String json);

    void onError(Exception exception);
}
