/*
 * Callbacks for one download: its size, then byte progress, then the outcome.
 */
package com.calmenex.kuan.musicman.listener;

public interface DownloadListener {

    void onStart(int size);

    void onProgress(int currentSize,int totalSize);

    void onFinish(boolean finished,int size);
}
