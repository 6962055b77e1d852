/*
 * Posted by FloatLayer with a delay so that a password match reaches its callback on the view's
 * thread.
 */
package com.tv.child.lock.view;

final class UnlockRunnable implements Runnable {
    final FloatLayer layer;

    UnlockRunnable(FloatLayer layer) {
        this.layer = layer;
    }

    @Override
    public final void run() {
        layer.unlockCallback.onPasswordMatched();
    }
}
