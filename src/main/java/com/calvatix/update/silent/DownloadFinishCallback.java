/*
 * Callback SilentUpgradeManager hands to ApkManager; when ApkHandler reports the file is present,
 * it only writes an error-level log line.
 */
package com.calvatix.update.silent;

import android.util.Log;

final class DownloadFinishCallback implements DownloadCallback {
    final SilentUpgradeManager manager;

    DownloadFinishCallback(SilentUpgradeManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onDownloadFinished() {
        Log.e("SilentUpgradeManager", "silent download finish");
    }
}
