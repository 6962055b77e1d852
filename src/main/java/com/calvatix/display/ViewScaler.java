/*
 * Resizes an already inflated view tree so that a layout made for a design screen fits the device
 * screen. The design screen is 1920x1080 unless setScreenSize changes it. getInstance must run
 * once with a Context to capture the display metrics; until then scaleViews does nothing.
 * scaleViews derives one ratio for width and one for height, then walks the tree recursively
 * through scale, which changes layout sizes, margins and text sizes in place.
 */
package com.calvatix.display;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Scales a view tree laid out for a design screen size to the real screen.
 */
public final class ViewScaler {
    /**
     * The single shared instance; the static scaleViews reads it directly and skips all work while
     * it is still null.
     */
    private static ViewScaler instance;
    private final DisplayMetrics metrics;
    private int designWidth = 1920;
    private int designHeight = 1080;

    private ViewScaler(Context context) {
        this.metrics = context.getResources().getDisplayMetrics();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. Later calls ignore
     * their context and keep the metrics object taken from the first one.
     */
    public static synchronized ViewScaler getInstance(Context context) {
        if (instance == null) {
            instance = new ViewScaler(context);
        }
        return instance;
    }

    // The screen size the views are laid out for
    public final void setScreenSize(int width, int height) {
        this.designWidth = width;
        this.designHeight = height;
    }

    // Scales sizes, margins and text of the view and its children
    public static void scaleViews(View view) {
        if (instance != null) {
            // The float cast keeps the fraction that integer division would drop. Example: a
            // 1280x720 screen with the default design size gives sx = 1280/1920 ≈ 0.667 and sy =
            // 720/1080 ≈ 0.667.
            instance.scale(view, (float) instance.metrics.widthPixels / instance.designWidth,
                    (float) instance.metrics.heightPixels / instance.designHeight);
        }
    }

    private void scale(View view, float sx, float sy) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            // Only positive sizes are fixed pixels. MATCH_PARENT (-1) and WRAP_CONTENT (-2) are
            // negative and must stay as they are.
            if (lp.width > 0) {
                lp.width = Math.round(lp.width * sx);
            }
            if (lp.height > 0) {
                lp.height = Math.round(lp.height * sy);
            }
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                // Left and right margins follow sx, top and bottom margins follow sy, and each is
                // rounded to whole pixels.
                mlp.setMargins(Math.round(mlp.leftMargin * sx), Math.round(mlp.topMargin * sy),
                        Math.round(mlp.rightMargin * sx), Math.round(mlp.bottomMargin * sy));
            }
            // Setting the params again makes the view lay itself out with the new values.
            view.setLayoutParams(lp);
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // getTextSize returns pixels, so the new size is also set in pixels. The smaller ratio
            // keeps text inside boxes that shrink more in one direction; for example, sx 0.5 and
            // sy 0.75 turn 40px text into 20px.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * Math.min(sx, sy));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Every child gets the same ratios, so one call scales the whole subtree once. Calling
            // it again on the same tree multiplies the values again.
            for (int i = 0; i < group.getChildCount(); i++) {
                scale(group.getChildAt(i), sx, sy);
            }
        }
    }
}
