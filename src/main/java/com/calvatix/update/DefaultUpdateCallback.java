/*
 * Stores every update status on the manager first, then forwards the status and its info to the
 * manager's own callback when one is set. Any listener therefore sees the stored status already up
 * to date.
 */
package com.calvatix.update;

import com.calvatix.update.callback.UpdateCallback;
import com.calvatix.update.model.UpdateInfo;

final class DefaultUpdateCallback implements UpdateCallback {
    final CalvatixUpdateManager manager;

    DefaultUpdateCallback(CalvatixUpdateManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onStatus(int status, UpdateInfo info) {
        this.manager.status = status;
        if (this.manager.callback != null) {
            this.manager.callback.onStatus(status, info);
        }
    }
}
