/*
 * Handler owned by ApkManager, bound to the looper of the thread that built the manager. Message 0
 * re-posts itself every 300 ms while the download is incomplete. Message 1 checks that the
 * downloaded APK exists and then tells the manager's callback.
 */
package com.calvatix.update.silent;

import android.os.Handler;
import android.os.Message;

import com.calvatix.update.CalvatixUpdateManager;

import java.io.File;

final class ApkHandler extends Handler {
    final ApkManager apkManager;

    ApkHandler(ApkManager apkManager) {
        this.apkManager = apkManager;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // poll progress until the whole file is downloaded
                if (apkManager.totalSize == 0 || apkManager.totalSize != apkManager.downloadedSize) {
                    sendEmptyMessageDelayed(0, 300);
                } else {
                    removeMessages(0);
                }
                break;
            case 1:
                if (apkManager.upgradeInfo != null) {
                    // The path is rebuilt from the same directory and file name that ApkManager
                    // downloaded to. Nothing is reported if upgradeInfo is null or the file is
                    // missing.
                    String downloadFilePath = CalvatixUpdateManager.getDownloadDir(apkManager.context) + "/"
                            + SilentUpgradeManager.apkFileName(apkManager.upgradeInfo);
                    File file = new File(downloadFilePath);
                    if (file.exists() && apkManager.callback != null) {
                        apkManager.callback.onDownloadFinished();
                    }
                }
                break;
            default:
                break;
        }
    }
}
