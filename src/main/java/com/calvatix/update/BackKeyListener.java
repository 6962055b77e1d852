/*
 * Keeps Back and Escape from closing the update dialog when the update is forced. Every other key,
 * and these two keys for an optional or missing update, goes to the dialog's default handling.
 */
package com.calvatix.update;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.calvatix.update.model.UpdateInfo;

final class BackKeyListener implements DialogInterface.OnKeyListener {
    final UpdateImpl owner;
    private final UpdateInfo info;

    BackKeyListener(UpdateImpl owner, UpdateInfo updateInfo) {
        this.owner = owner;
        this.info = updateInfo;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                // Returning true consumes the key. With null info or a non-forced update, control
                // falls through to the default branch and returns false.
                if (this.info != null && this.info.isForceUpdate()) {
                    return true;
                }
            default:
                return false;
        }
    }
}
