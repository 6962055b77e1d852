/*
 * Handles clicks from three buttons of the home activity. Unlock confirm closes the activity. Lock
 * confirm shows the full-screen lock layer and registers a callback that closes the activity after
 * unlocking. Lock cancel drops the password and returns the screen to password entry. Other view
 * ids are ignored.
 */
package com.tv.child.lock;

import android.view.View;

import com.tv.child.lock.manager.FloatLayerManager;

final class HomeClickListener implements View.OnClickListener {
    final HomeActivity activity;

    HomeClickListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.unlock_confirm_btn:
                activity.finish();
                break;
            case R.id.lock_confirm_btn:
                // Both calls go through the same singleton, and the new listener replaces any
                // earlier one.
                FloatLayerManager.getInstance(activity.getApplicationContext()).show();
                FloatLayerManager.getInstance(activity.getApplicationContext()).setUnlockListener(new UnlockCallback(this));
                HomeActivity.saveLockState(activity);
                break;
            case R.id.lock_cancel_btn:
                HomeActivity.dropPassword(activity);
                HomeActivity.saveLockState(activity);
                activity.middlePrompt.setText(R.string.unlock_prompt);
                activity.lockButtonContainer.setVisibility(View.INVISIBLE);
                activity.bottomPrompt.setVisibility(View.INVISIBLE);
                activity.clearKeys();
                activity.passwordBox.setVisibility(View.VISIBLE);
                break;
        }
    }
}
