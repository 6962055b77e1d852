/*
 * Starts the download-and-install flow on a click of the confirm button or the host's view, as
 * long as the owning updater still has a context.
 */
package com.calvatix.update;

import android.view.View;

public final class CheckClickListener implements View.OnClickListener {
    final UpdateImpl owner;

    public CheckClickListener(UpdateImpl owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        if (this.owner.context != null) {
            UpdateImpl.startDownload(this.owner);
        }
    }
}
