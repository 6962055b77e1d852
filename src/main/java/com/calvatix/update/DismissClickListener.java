/*
 * Closes the owner's built-in dialog on click. It is only wired up by showUpdateInfo, after that
 * dialog exists.
 */
package com.calvatix.update;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    final UpdateImpl owner;

    DismissClickListener(UpdateImpl owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        this.owner.dialog.dismiss();
    }
}
