/*
 * A full-screen view that takes a four-key D-pad password. dispatchKeyEvent writes each up, down,
 * left or right key code into the next empty box, keeping the code as that box's tag. When the
 * fourth box fills, verifyPassword checks the entry against the stored sequence and the fixed one
 * in LockPrefs. A match posts UnlockRunnable, which calls the OnPasswordMatchListener after 200
 * ms. A miss shows error text and a spin animation, and ErrorAnimationListener then clears the
 * boxes and reopens input. showSuccess resets the view for its next display.
 */
package com.tv.child.lock.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvatix.display.ViewScaler;
import com.tv.child.lock.R;
import com.tv.child.lock.manager.LockPrefs;

public class FloatLayer extends FrameLayout {
    private int[] savedPassword;
    /**
     * Starts at 1. verifyPassword sets 2 for a match and 3 for an error, and showResult acts only
     * on 2 and 3.
     */
    private int state = 1;
    private TextView hintText;

    OnPasswordMatchListener unlockCallback;
    View successView;
    private View box1;
    private View box2;
    private View box3;
    private View box4;
    /**
     * Set during the error spin and cleared by ErrorAnimationListener. While it is true, every
     * key-down is swallowed.
     */
    boolean inputLocked = false;

    public FloatLayer(Context context) {
        super(context);
        initViews();
    }

    public FloatLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FloatLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void setCallback(OnPasswordMatchListener callback) {
        unlockCallback = callback;
    }

    /**
     * Sizes and margins are given in 1920x1080 pixels, and ViewScaler rescales all children to the
     * real screen at the end. Any view added after scaleViews would not be scaled. The boxes are
     * 70 px wide and spaced 106 px apart: 766, 872, 978 and 1084.
     */
    private void initViews() {
        this.setBackgroundResource(R.drawable.float_bg);
        LayoutParams params = new LayoutParams(328, 373);
        params.leftMargin = 796;
        params.topMargin = 201;
        View view = new View(getContext());
        view.setBackgroundResource(R.drawable.float_state_indentify_panel);
        addView(view, params);
        this.successView = new View(getContext());
        this.successView.setBackgroundResource(R.drawable.float_layer_input_success);
        params = new LayoutParams(282, 282);
        params.leftMargin = 820;
        params.topMargin = 220;
        addView(this.successView, params);
        this.hintText = new TextView(getContext());
        this.hintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60.0f);
        this.hintText.setTextColor(Color.WHITE);
        this.hintText.setGravity(Gravity.CENTER);
        this.hintText.setShadowLayer(6.0f, 0.0f, 2.0f, Color.argb(102, 0, 0, 0));
        this.hintText.setText(R.string.input_password);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = 604;
        addView(this.hintText, params);
        this.box1 = new View(getContext());
        this.box1.setBackgroundResource(R.drawable.float_password_box);
        params = new LayoutParams(70, 70);
        params.leftMargin = 766;
        params.topMargin = 728;
        addView(this.box1, params);
        this.box2 = new View(getContext());
        this.box2.setBackgroundResource(R.drawable.float_password_box);
        params = new LayoutParams(70, 70);
        params.leftMargin = 872;
        params.topMargin = 728;
        addView(this.box2, params);
        this.box3 = new View(getContext());
        this.box3.setBackgroundResource(R.drawable.float_password_box);
        params = new LayoutParams(70, 70);
        params.leftMargin = 978;
        params.topMargin = 728;
        addView(this.box3, params);
        this.box4 = new View(getContext());
        this.box4.setBackgroundResource(R.drawable.float_password_box);
        params = new LayoutParams(70, 70);
        params.leftMargin = 1084;
        params.topMargin = 728;
        addView(this.box4, params);
        ViewScaler.getInstance(getContext()).setScreenSize(1920, 1080);
        ViewScaler.scaleViews(this);
    }

    // Consumes back and D-pad keys; each D-pad key fills the next box with its key code
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes the event, so it never reaches the default dispatch.
        boolean result = true;
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (this.inputLocked) {
                return result;
            }
            switch (keyCode) {
                // Back is consumed and never passed on, so it cannot close the layer.
                case KeyEvent.KEYCODE_BACK:
                    return result;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    View emptyBox = nextEmptyBox();
                    if (emptyBox != null) {
                        setDigit(emptyBox, keyCode);
                    }
                    // Checked again after filling, so the key that fills the fourth box also
                    // triggers verification. For example, the fourth press of right fills box4,
                    // and verification runs straight away.
                    if (nextEmptyBox() == null) {
                        verifyPassword();
                    }
                    return result;
                default:
                    break;
            }
        }
        // Key-up events and keys other than back and the D-pad go to the default dispatch.
        result = super.dispatchKeyEvent(event);
        return result;
    }

    /**
     * Boxes fill strictly in order from box1 to box4, and null means all four are filled.
     */
    private View nextEmptyBox() {
        if (!isFilled(this.box1)) {
            return this.box1;
        }
        if (!isFilled(this.box2)) {
            return this.box2;
        }
        if (!isFilled(this.box3)) {
            return this.box3;
        }
        if (isFilled(this.box4)) {
            return null;
        }
        return this.box4;
    }

    private static boolean isFilled(View view) {
        return getDigit(view) >= 0;
    }

    /**
     * A box with no Integer tag reads as -1, which means empty. The D-pad key codes stored here
     * are all non-negative, so filled boxes read as 0 or more.
     */
    private static int getDigit(View view) {
        if (view.getTag() != null && (view.getTag() instanceof Integer)) {
            return ((Integer) view.getTag()).intValue();
        }
        return -1;
    }

    /**
     * A negative value marks the box empty and restores the box background. A value of zero or
     * more shows the filled drawable.
     */
    private static void setDigit(View view, int digit) {
        if (digit >= 0) {
            view.setBackgroundResource(R.drawable.blur);
        } else {
            view.setBackgroundResource(R.drawable.password_box);
        }
        view.setTag(digit);
    }

    private void verifyPassword() {
        this.savedPassword = LockPrefs.getPasswordSequence(getContext());
        // With no stored password, or one that is not exactly four entries long, the entry is
        // rejected before any comparison. The fixed sequence is therefore accepted only when a
        // four-entry password is stored.
        if (this.savedPassword == null || this.savedPassword.length != 4) {
            this.state = 3;
            showResult();
            return;
        }
        int[] enteredPass = new int[]{getDigit(this.box1), getDigit(this.box2), getDigit(this.box3), getDigit(this.box4)};
        // Either the stored sequence or the fixed sequence counts as a match.
        boolean correct = LockPrefs.checkPassword(getContext(), enteredPass) || LockPrefs.checkDefaultPassword(getContext(), enteredPass);
        if (correct) {
            this.state = 2;
            showResult();
            return;
        }
        this.state = 3;
        showResult();
    }

    private void showResult() {
        switch (this.state) {
            case 2:
                if (unlockCallback != null) {
                    // The unlock is delayed by 200 ms. With no callback set, a match changes
                    // nothing and the boxes stay filled.
                    postDelayed(new UnlockRunnable(this), 200);
                    return;
                }
                return;
            case 3:
                this.hintText.setText(R.string.input_password_error);
                // A full linear turn about the view's centre, lasting 300 ms.
                RotateAnimation animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(300);
                animation.setInterpolator(new LinearInterpolator());
                this.successView.startAnimation(animation);
                this.inputLocked = true;
                // The listener is attached after startAnimation but still fires at the end,
                // because the animation advances on later frames.
                animation.setAnimationListener(new ErrorAnimationListener(this));
                return;
            default:
                return;
        }
    }

    /**
     * Package-private so that ErrorAnimationListener can empty the boxes after the spin.
     */
    final void clearBoxes() {
        setDigit(this.box1, -1);
        setDigit(this.box2, -1);
        setDigit(this.box3, -1);
        setDigit(this.box4, -1);
    }

    /**
     * FloatLayerListener calls this after hiding the layer, so the next show starts with empty
     * boxes and the normal prompt.
     */
    public final void showSuccess() {
        clearBoxes();
        this.successView.setBackgroundResource(R.drawable.float_layer_input_success);
        this.hintText.setText(R.string.input_password);
    }
}
