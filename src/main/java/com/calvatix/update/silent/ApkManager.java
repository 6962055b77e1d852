/*
 * Starts an APK download on the shared download executor and relays its progress and status back
 * through ApkHandler to a DownloadCallback. startDownload must run before cancel has anything to
 * stop. The fields are package-private so that ApkDownloadListener and ApkHandler can read and
 * write them directly.
 */
package com.calvatix.update.silent;

import android.content.Context;
import android.os.Handler;

import com.calvatix.update.CalvatixUpdateManager;
import com.calvatix.update.model.UpgradeInfo;
import com.calvatix.update.download.DownloadExecutors;
import com.calvatix.update.download.DownloadTask;

public class ApkManager {
    private final String TAG = "APKManager";
    private final int STATE_IDLE = 0;
    private final int STATE_ACTIVE = 1;
    Context context;
    Handler progressHandler;
    int downloadedSize;
    int totalSize;
    DownloadCallback callback;
    UpgradeInfo upgradeInfo = null;
    private DownloadTask downloadTask = null;

    public ApkManager(Context context) {
        this.context = context;
        this.progressHandler = new ApkHandler(this);
    }

    public final void cancel() {
        if (downloadTask != null) {
            downloadTask.cancel();
        }
    }

    /**
     * The callback is stored even for null info, but only non-null info starts a task. Each call
     * replaces downloadTask, so cancel reaches only the latest one.
     */
    public final void startDownload(UpgradeInfo upgradeInfo, DownloadCallback callback) {
        this.callback = callback;
        if (upgradeInfo != null) {
            this.upgradeInfo = upgradeInfo;
            downloadTask = new DownloadTask();
            String fileName = SilentUpgradeManager.apkFileName(upgradeInfo);
            downloadTask.configure(upgradeInfo.getUrl(),
                        CalvatixUpdateManager.getDownloadDir(context), fileName,
                        new ApkDownloadListener(this));
            DownloadExecutors.getExecutor().execute(downloadTask);
        }
    }

}
