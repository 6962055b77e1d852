/*
 * Base Runnable for the status tasks that ApkDownloadListener posts; it holds the ApkManager and
 * the UpgradeInfo reference passed in when the task was built.
 */
package com.calvatix.update.silent;

import com.calvatix.update.model.UpgradeInfo;

public class ApkTask implements Runnable {
    final ApkManager manager;
    protected UpgradeInfo upgradeInfo;

    public ApkTask(ApkManager manager, UpgradeInfo upgradeInfo) {
        this.manager = manager;
        this.upgradeInfo = upgradeInfo;
    }

    @Override
    public void run() {
    }
}
