/*
 * Receives a download's byte progress and its integer status changes.
 */
package com.calvatix.update.download;

public interface DownloadListener {
    public void onProgress(int total, int progress);

    public void onStatusChanged(int status);
}
