/*
 * Closes the home activity when the lock layer reports an unlock, reaching it through the click
 * listener that created this callback.
 */
package com.tv.child.lock;

import com.tv.child.lock.manager.OnUnlockListener;

final class UnlockCallback implements OnUnlockListener {
    final HomeClickListener listener;

    UnlockCallback(HomeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onUnlocked() {
        listener.activity.finish();
    }
}
