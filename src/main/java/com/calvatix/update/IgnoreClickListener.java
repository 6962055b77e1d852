/*
 * Handles the cancel button. It stores this version code in private preferences so that
 * handleUpdateInfo stops offering it, then closes the dialog and stops any running download.
 */
package com.calvatix.update;

import android.content.Context;
import android.view.View;

import com.calvatix.update.model.UpdateInfo;

final class IgnoreClickListener implements View.OnClickListener {
    final UpdateImpl owner;
    private final UpdateInfo info;

    IgnoreClickListener(UpdateImpl owner, UpdateInfo updateInfo) {
        this.owner = owner;
        this.info = updateInfo;
    }

    @Override
    public final void onClick(View v) {
        if (this.owner.context != null) {
            Context context = this.owner.context;
            int versionCode = this.info.getVersionCode();
            if (context != null) {
                // A single key holds only the latest ignored version, so ignoring a newer one
                // replaces it. commit writes synchronously.
                context.getSharedPreferences("upgrade_ignore", Context.MODE_PRIVATE).edit().putInt("upgrade_ignore", versionCode).commit();
            }
        }
        if (this.owner.dialog.isShowing()) {
            this.owner.dialog.dismiss();
        }
        if (this.owner.downloader != null) {
            this.owner.downloader.cancel();
        }
    }
}
