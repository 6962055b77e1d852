/*
 * Starts a download of one file on the shared download executor. It keeps the task and the target
 * file so the caller can read the file or cancel the download. The save path is split into folder
 * and file name for DownloadTask. Each call to download replaces the kept task, so cancel only
 * reaches the latest one.
 */
package com.calvatix.update.download;

import java.io.File;

/**
 * Downloads one file with a DownloadTask on DownloadExecutors.
 */
public final class Downloader {
    private DownloadTask task;
    private File file;

    public final void download(String url, String savePath, DownloadListener listener) {
        file = new File(savePath);
        task = new DownloadTask();
        task.configure(url, file.getParent(), file.getName(), listener);
        DownloadExecutors.getExecutor().execute(task);
    }

    public final File getFile() {
        return file;
    }

    public final void cancel() {
        if (task != null) {
            task.cancel();
        }
    }
}
