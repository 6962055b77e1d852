/*
 * Receives Downloader events for one updater. Progress moves the built-in dialog's bar, and
 * completion reports status 5 to the callback, then hands the file to installApk for checking and
 * installation.
 */
package com.calvatix.update;

import android.util.Log;

import com.calvatix.update.download.DownloadListener;

import java.io.File;

final class DownloadCallback implements DownloadListener {
    final UpdateImpl owner;

    DownloadCallback(UpdateImpl owner) {
        this.owner = owner;
    }

    public final void onDownloadFinish(final File downloadFile) {
        Log.d("CalvatixUpdateImpl", "onDownloadFinish " + downloadFile.getAbsolutePath());
        if (this.owner.callback != null) {
            this.owner.callback.onStatus(5, this.owner.updateInfo);
        }
        this.owner.installApk(downloadFile, this.owner.updateInfo);
    }

    @Override
    public final void onStatusChanged(int status) {
        // Status 2 from the downloader counts as completion, and all other statuses are ignored.
        if (status == 2) {
            onDownloadFinish(this.owner.downloader.getFile());
        }
    }

    @Override
    public final void onProgress(int total, int done) {
        // During the first attempt (stage 0), the count is clamped to 0..total and the bar stops
        // at 96 percent. installApk later sets stage 2 and reports the full length, so 100 is
        // drawn only after the file is accepted. Example: 980 of 1000 gives 98, which is skipped.
        // A retry in stage 1 posts no progress.
        if (this.owner.context != null && this.owner.stage == 0) {
            if (done < 0) {
                done = 0;
            }
            if (done > total) {
                done = total;
            }
            int percent = (done * 100) / total;
            if (percent > 96) {
                return;
            }
            // Only the built-in dialog is updated. When a host supplies its own dialog, progress
            // is not drawn here.
            if (this.owner.host == null && this.owner.dialog != null && this.owner.dialog.isShowing()) {
                this.owner.updateView.postProgress(percent);
            }
        } else if (this.owner.context != null && this.owner.stage == 2 && done == total) {
            if (this.owner.host == null && this.owner.dialog != null && this.owner.dialog.isShowing()) {
                this.owner.updateView.postProgress(100);
            }
        }
    }
}
