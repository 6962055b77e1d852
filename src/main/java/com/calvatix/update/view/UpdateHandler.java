/*
 * Bound to the main looper, so a message sent from any thread is handled on the main thread. Only
 * what 1 is handled, with arg1 taken as the progress; any other message is ignored.
 */
package com.calvatix.update.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Sets the progress that UpdateView.postProgress sends on the main thread.
 */
final class UpdateHandler extends Handler {
    private final UpdateView view;

    UpdateHandler(UpdateView view) {
        super(Looper.getMainLooper());
        this.view = view;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 1) {
            view.setProgress(msg.arg1);
        }
    }
}
