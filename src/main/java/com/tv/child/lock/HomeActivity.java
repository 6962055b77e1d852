/*
 * Runs the child-lock home screen, where four D-pad presses fill four boxes and the stored
 * is_setting_passwd flag decides what the fourth press means. With the flag off, the four keys
 * become the new password and the lock buttons appear. With the flag on, the keys are checked
 * against the stored and default passwords: a match clears the flag, and a miss plays an error
 * animation. keys, keyCount, inputLocked and passwordSet are shared between onKeyDown and the
 * static helpers, which take the activity as a parameter. onCreate also starts an update check and
 * a plugin download hint.
 */
package com.tv.child.lock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.calvatix.update.CalvatixUpdateManager;
import com.tv.child.lock.manager.LockPrefs;

public class HomeActivity extends Activity {
    View stateIndicator;
    TextView middlePrompt;
    View lockButtonContainer;
    View bottomPrompt;
    View passwordBox;
    private View[] keyBoxes;
    private View unlockConfirmButton;
    /**
     * Holds the key codes of the presses in order. Only indexes 0 to 3 are ever written, because
     * keyCount < 4 is checked first.
     */
    private final int[] keys = new int[4];
    private int keyCount = 0;
    /**
     * Set while the error animation plays. Presses are swallowed but not recorded until
     * unlockInput clears it.
     */
    private boolean inputLocked = false;
    /**
     * Set only when a new password is saved; saveLockState turns it into the stored flag.
     */
    private boolean passwordSet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        stateIndicator = findViewById(R.id.state_indicator);
        middlePrompt = (TextView) findViewById(R.id.middle_prompt);
        lockButtonContainer = findViewById(R.id.lock_button_container);
        bottomPrompt = findViewById(R.id.bottom_prompt);
        passwordBox = findViewById(R.id.password_box);
        keyBoxes = new View[]{findViewById(R.id.key_box1), findViewById(R.id.key_box2),
                findViewById(R.id.key_box3), findViewById(R.id.key_box4)};
        unlockConfirmButton = findViewById(R.id.unlock_confirm_btn);
        // One listener instance, built with this activity, serves all three buttons.
        HomeClickListener listener = new HomeClickListener(this);
        unlockConfirmButton.setOnClickListener(listener);
        findViewById(R.id.lock_confirm_btn).setOnClickListener(listener);
        findViewById(R.id.lock_cancel_btn).setOnClickListener(listener);

        // The URL is set before checkUpdate runs, because the update request reads it.
        CalvatixUpdateManager.setUpdateUrl(getString(R.string.update_url));
        CalvatixUpdateManager.getInstance(this).checkUpdate(true);
        // showHint shows the dialog only when its updateAdvSn check accepts the plugin_sn serial;
        // otherwise it returns false and nothing appears.
        new DownloadHintDialog(this).showHint(getResources().getInteger(R.integer.plugin_sn),
                getString(R.string.plugin_app_name), getString(R.string.plugin_url), getString(R.string.plugin_md5));
    }

    // D-pad keys fill the four boxes, as on the overlay
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // KEYCODE_DPAD_UP through KEYCODE_DPAD_RIGHT are the consecutive codes 19 to 22, which
        // cover all four directions. Presses count only while the password boxes are visible.
        if (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_RIGHT && passwordBox.getVisibility() == View.VISIBLE) {
            if (!inputLocked && keyCount < 4) {
                keys[keyCount] = keyCode;
                keyBoxes[keyCount++].setBackgroundResource(R.drawable.blur);
                // keyCount stays at 4 after this, so later presses are dropped until clearKeys
                // resets it.
                if (keyCount == 4) {
                    keysEntered();
                }
            }
            // The press is consumed even when it is ignored, so the D-pad never moves focus while
            // the boxes are showing.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void keysEntered() {
        // With the flag off, the four codes are joined with commas; for example, up, up, down,
        // left saves "19,19,20,21". commit writes synchronously before the lock buttons appear.
        if (!LockPrefs.getBoolean(this, "is_setting_passwd")) {
            // Lock off: the keys become the password
            getSharedPreferences("child_lock", MODE_PRIVATE).edit().putString("screen_saver_password",
                    keys[0] + "," + keys[1] + "," + keys[2] + "," + keys[3]).commit();
            passwordSet = true;
            middlePrompt.setText(R.string.lock_prompt);
            passwordBox.setVisibility(View.INVISIBLE);
            lockButtonContainer.setVisibility(View.VISIBLE);
            bottomPrompt.setVisibility(View.VISIBLE);
            // Focus moves to the lock confirm button so the remote can select it at once.
            findViewById(R.id.lock_confirm_btn).requestFocus();
        } else if (LockPrefs.checkPassword(this, keys) || LockPrefs.checkDefaultPassword(this, keys)) {
            LockPrefs.saveBoolean(this, "is_setting_passwd", false);
            middlePrompt.setText(R.string.unlocked);
            passwordBox.setVisibility(View.INVISIBLE);
            unlockConfirmButton.setVisibility(View.VISIBLE);
            unlockConfirmButton.requestFocus();
        } else {
            // Presses stay blocked from here until unlockInput runs. The indicator turns a full
            // 360° in 300 ms, and the end listener receives the error drawable.
            inputLocked = true;
            middlePrompt.setText(R.string.input_password_error);
            RotateAnimation animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(300);
            animation.setInterpolator(new LinearInterpolator());
            animation.setAnimationListener(new AnimationEndListener(this, R.drawable.float_input_error, true));
            stateIndicator.startAnimation(animation);
        }
    }

    /**
     * Resets the count and all four box backgrounds. keys keeps its old codes, which later presses
     * overwrite starting from index 0.
     */
    final void clearKeys() {
        keyCount = 0;
        for (View box : keyBoxes) {
            box.setBackgroundResource(R.drawable.password_box);
        }
    }

    // Size in MB
    static float toMegabytes(int bytes) {
        // 1048576 is 1024 × 1024, so 5242880 bytes gives 5.0.
        return bytes / 1048576.0f;
    }

    // Saves the lock state: on once a password is set, off after cancel; a lock on starts BgService
    static void saveLockState(HomeActivity activity) {
        LockPrefs.saveBoolean(activity, "is_setting_passwd", activity.passwordSet);
        if (activity.passwordSet) {
            activity.startService(new Intent("com.tv.child.lock.BgService"));
        }
    }

    // Drops the password just set
    static void dropPassword(HomeActivity activity) {
        // Only the in-memory flag changes; the password text already committed stays in
        // preferences.
        activity.passwordSet = false;
    }

    // Opens input again after the error animation
    static void unlockInput(HomeActivity activity) {
        activity.inputLocked = false;
    }
}
