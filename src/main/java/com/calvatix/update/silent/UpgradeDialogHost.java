/*
 * Supplies the dialogs and views that showInstalledDlg fills in; any getter may return null, and
 * that part is then skipped.
 */
package com.calvatix.update.silent;

import android.app.Dialog;
import android.view.View;

public interface UpgradeDialogHost {

    Dialog getSuccessDialog();

    Dialog getFailureDialog();

    View getTitleView();

    View getMessageView();

    View getExtraView();

    View getProgressView();

    View getConfirmButton();
}
