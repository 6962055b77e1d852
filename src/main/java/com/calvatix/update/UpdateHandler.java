/*
 * Runs update-flow messages on the handler's thread. Message 0 carries fetched update info, 1
 * signals a failed check, and 2 a checksum mismatch after a download. Results go to
 * UpdateImpl.handleUpdateInfo and to SilentUpgradeManager. Mismatches restart the download until
 * the stage counter reaches 2, after which the user is told and a report is sent.
 */
package com.calvatix.update;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.calvatix.update.config.UpdateConfig;
import com.calvatix.update.model.UpdateInfo;
import com.calvatix.update.silent.SilentUpgradeManager;
import com.calvatix.update.task.TaskRunner;

public final class UpdateHandler extends Handler {
    final UpdateImpl owner;
    /**
     * UpdateImpl passes itself for both arguments, so owner and impl are the same updater. owner
     * is used for stage and context, and impl for the callback and dialog flow.
     */
    private UpdateImpl impl;

    public UpdateHandler(UpdateImpl owner, UpdateImpl updater) {
        this.owner = owner;
        this.impl = updater;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (this.impl != null) {
            switch (msg.what) {
                case 0:
                    UpdateInfo bean = (UpdateInfo) msg.obj;
                    // The dialog flow runs only when the current check asked for it. An Activity
                    // context still passes the info to the silent manager either way.
                    if (UpdateConfig.showDialog) {
                        UpdateImpl.handleUpdateInfo(this.impl, bean);
                    }
                    if (this.owner.context instanceof Activity) {
                        SilentUpgradeManager.getInstance(this.owner.context).receiveUpgradeInfo(bean);
                    }
                    return;
                case 1:
                    if (this.impl.callback != null) {
                        this.impl.callback.onStatus(3, null);
                    }
                    // A failed check also sends null to the silent manager, here whatever the
                    // context type.
                    SilentUpgradeManager.getInstance(this.owner.context).receiveUpgradeInfo((UpdateInfo) null);
                    return;
                case 2:
                    // Retry rule: a mismatch in stage 0 moves to stage 1 and downloads again, and
                    // one in stage 1 moves to stage 2 and downloads a third time. Once the stage
                    // is 2, a long toast is shown and the report command, if any, is sent instead.
                    if (this.owner.stage >= 2) {
                        if (this.impl.context != null) {
                            Toast.makeText(this.impl.context, "文件校验失败，请重试或联系我们获取支持", Toast.LENGTH_LONG).show();
                            if (msg.obj != null && (msg.obj instanceof UpdateInfo)) {
                                report(this.impl, ((UpdateInfo) msg.obj).getReportCommand());
                            }
                        }
                        return;
                    }
                    this.owner.stage = this.owner.stage + 1;
                    UpdateImpl.startDownload(this.owner);
                    return;
                default:
                    return;
            }
        }
    }

    private void report(UpdateImpl impl, String command) {
        if (!TextUtils.isEmpty(command)) {
            TaskRunner.execute(new ReportTask(impl, command));
        }
    }
}
