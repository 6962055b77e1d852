/*
 * Converts sizes designed for a 1280x720 screen to the device screen. The width and height ratios
 * are computed when the single instance is built and again whenever apply is called. Widths and
 * heights scale separately; generic sizes and text use the smaller ratio so they fit in both
 * directions.
 */
package com.calvatix.update.screen;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Scales sizes laid out for a 1280x720 screen to the real one.
 */
public final class ScreenScaler {
    private static ScreenScaler instance;
    private final Context context;
    private float widthScale;
    private float heightScale;

    private ScreenScaler(Context context) {
        // The application context is kept, so the process-wide singleton holds no activity.
        this.context = context.getApplicationContext();
        apply();
    }

    public static synchronized ScreenScaler getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenScaler(context);
        }
        return instance;
    }

    // Reads the screen size again
    public final void apply() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Float divisors keep the fractions; for example, a 1920x1080 screen gives 1.5 for both
        // ratios.
        widthScale = dm.widthPixels / 1280f;
        heightScale = dm.heightPixels / 720f;
    }

    public final int scaleWidth(int width) {
        return Math.round(width * widthScale);
    }

    public final int scaleHeight(int height) {
        return Math.round(height * heightScale);
    }

    public final int scale(int size) {
        // Example: a 1920x720 screen gives ratios 1.5 and 1.0, so scale(100) uses 1.0 and returns
        // 100.
        return Math.round(size * Math.min(widthScale, heightScale));
    }

    public final float scaleTextSize(float size) {
        return size * Math.min(widthScale, heightScale);
    }
}
