/*
 * Passes a password match on to the manager: it notifies the unlock listener if one is set,
 * removes the layer from the window, then resets the layer for its next showing.
 */
package com.tv.child.lock.manager;

import com.tv.child.lock.view.OnPasswordMatchListener;

final class FloatLayerListener implements OnPasswordMatchListener {
    final FloatLayerManager manager;

    FloatLayerListener(FloatLayerManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onPasswordMatched() {
        if (manager.unlockListener != null) {
            manager.unlockListener.onUnlocked();
        }
        manager.hide();
        manager.layer.showSuccess();
    }
}
