/*
 * Dialog used when UpdateConfig.useSystemDialog is set. Its window type is a system alert, so it
 * can show from a non-Activity context, and it has no title bar. onCreate runs during show, before
 * apply sets the content view.
 */
package com.calvatix.update;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

final class UpdateDialog extends Dialog {
    final UpdateImpl owner;

    UpdateDialog(UpdateImpl owner, Context context) {
        super(context, 0);
        this.owner = owner;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }
}
