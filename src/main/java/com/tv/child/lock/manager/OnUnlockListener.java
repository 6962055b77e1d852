/*
 * The callback FloatLayerManager invokes after the lock layer accepts a password.
 */
package com.tv.child.lock.manager;

public interface OnUnlockListener {
    void onUnlocked();
}
