/*
 * Ends the wrong-password spin. When the animation finishes, it clears the four boxes, sets the
 * error background on the layer's result view and re-enables key input. clearOnEnd and
 * errorBackground are fixed in the constructor.
 */
package com.tv.child.lock.view;

import android.view.animation.Animation;

import com.tv.child.lock.R;

final class ErrorAnimationListener implements Animation.AnimationListener {
    final FloatLayer layer;
    final boolean clearOnEnd;
    final int errorBackground;

    ErrorAnimationListener(FloatLayer layer) {
        this.layer = layer;
        this.clearOnEnd = true;
        this.errorBackground = R.drawable.float_input_error;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        if (clearOnEnd) {
            layer.clearBoxes();
        }
        layer.successView.setBackgroundResource(errorBackground);
        // FloatLayer ignores every key-down until this point, so no input is accepted during the
        // 300 ms spin.
        layer.inputLocked = false;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
