/*
 * Runnable that ApkDownloadListener posts on download status -1, through a Handler it creates
 * rather than ApkManager's progress handler.
 */
package com.calvatix.update.silent;

import com.calvatix.update.model.UpgradeInfo;

final class ApkFailTask extends ApkTask {
    final ApkDownloadListener listener;

    ApkFailTask(ApkDownloadListener listener, ApkManager manager, UpgradeInfo upgradeInfo) {
        super(manager, upgradeInfo);
        this.listener = listener;
    }

    @Override
    public final void run() {
    }
}
