package com.calvatix.update;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    final UpdateImpl owner;

    DismissClickListener(UpdateImpl owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        if (this.owner.controller != null) {
            UpdateController updateController = this.owner.controller;
        }
        this.owner.dialog.dismiss();
    }
}
