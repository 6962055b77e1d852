/*
 * Single notification ApkHandler sends once the downloaded APK file exists.
 */
package com.calvatix.update.silent;

public interface DownloadCallback {
    public abstract void onDownloadFinished();
}
