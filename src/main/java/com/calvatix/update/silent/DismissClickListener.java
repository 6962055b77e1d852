/*
 * Click listener for the success dialog's confirm button. On each click it asks the manager's
 * dialog host for the success dialog again and dismisses it if one is returned.
 */
package com.calvatix.update.silent;

import android.app.Dialog;
import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    final SilentUpgradeManager manager;

    DismissClickListener(SilentUpgradeManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onClick(View view) {
        if (manager.dialogHost != null) {
            Dialog dialog = manager.dialogHost.getSuccessDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
}
