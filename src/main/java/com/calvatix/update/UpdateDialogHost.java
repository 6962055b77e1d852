/*
 * Lets an embedding screen supply its own dialog and click view in place of the built-in update
 * dialog and its progress display.
 */
package com.calvatix.update;

import android.app.Dialog;
import android.view.View;

public interface UpdateDialogHost {
    Dialog getDialog();

    View getView();

    boolean isActive();
}
