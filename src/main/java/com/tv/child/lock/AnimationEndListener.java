/*
 * Changes the activity's state indicator background once an animation finishes, then calls
 * HomeActivity.unlockInput and, when hideWhenDone is set, clears the entered keys. Start and
 * repeat events do nothing.
 */
package com.tv.child.lock;

import android.view.animation.Animation;

final class AnimationEndListener implements Animation.AnimationListener {
    final HomeActivity activity;
    final boolean hideWhenDone;
    final int backgroundResource;

    AnimationEndListener(HomeActivity activity, int backgroundResource, boolean hideWhenDone) {
        this.activity = activity;
        this.backgroundResource = backgroundResource;
        this.hideWhenDone = hideWhenDone;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // This runs only at the end, so the new background appears after the animation has played,
        // not during it.
        activity.stateIndicator.setBackgroundResource(backgroundResource);
        HomeActivity.unlockInput(activity);
        if (hideWhenDone) {
            activity.clearKeys();
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }
}
