package com.calvatix.update;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

final class UpdateDialog extends Dialog {
    final UpdateImpl owner;

    UpdateDialog(UpdateImpl owner, Context context) {
        super(context, 0);
        this.owner = owner;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        getWindow().setType(2003);
        getWindow().requestFeature(1);
    }
}
