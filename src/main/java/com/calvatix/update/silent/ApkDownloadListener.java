/*
 * Receives download callbacks from the DownloadTask that ApkManager starts and turns them into
 * work on ApkManager's progressHandler, an ApkHandler. onProgress stores the sizes on the manager,
 * and what-0 polling messages read them there. onStatusChanged starts or stops that polling and
 * queues either a finished-file check or a status task. Status handling holds the ApkManager class
 * lock, so concurrent status reports are processed one at a time.
 */
package com.calvatix.update.silent;

import android.os.Handler;

import com.calvatix.update.download.DownloadListener;

final class ApkDownloadListener implements DownloadListener {
    final ApkManager manager;

    ApkDownloadListener(ApkManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onStatusChanged(int status) {
        synchronized (ApkManager.class) {
            switch (status) {
                // Every negative status first removes pending what-0 messages, so progress polling
                // stops before the matching task is posted.
                case -4:
                    manager.progressHandler.removeMessages(0);
                    synchronized (manager) {
                        manager.progressHandler.post(new ApkCancelTask(this, manager,
                                    manager.upgradeInfo));
                    }
                    break;
                case -5:
                case -3:
                    manager.progressHandler.removeMessages(0);
                    synchronized (manager) {
                        manager.progressHandler.post(new ApkErrorTask(this, manager,
                                    manager.upgradeInfo));
                    }
                    break;
                case -1:
                    manager.progressHandler.removeMessages(0);
                    synchronized (manager) {
                        // Unlike the other statuses, -1 posts through a Handler built here, which
                        // attaches to the looper of the thread calling onStatusChanged.
                        Handler handler = new Handler();
                        handler.post(new ApkFailTask(this, manager, manager.upgradeInfo));
                    }
                    break;
                case -2:
                    manager.progressHandler.removeMessages(0);
                    synchronized (manager) {
                        manager.progressHandler.post(new ApkRetryTask(this, manager,
                                    manager.upgradeInfo));
                    }
                    break;
                case 1:
                    // start polling the progress
                    manager.progressHandler.sendEmptyMessage(0);
                    break;
                // Status 2 asks ApkHandler to check for the finished file and notify the callback.
                case 2:
                    synchronized (manager) {
                        manager.progressHandler.sendEmptyMessage(1);
                    }
                    break;
                case 3:
                    manager.progressHandler.removeMessages(0);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onProgress(int total, int downloaded) {
        manager.totalSize = total;
        manager.downloadedSize = downloaded;
    }
}
