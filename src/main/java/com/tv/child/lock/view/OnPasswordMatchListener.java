/*
 * The callback FloatLayer fires, through UnlockRunnable, after a four-key entry matches.
 */
package com.tv.child.lock.view;

public interface OnPasswordMatchListener {
    void onPasswordMatched();
}
