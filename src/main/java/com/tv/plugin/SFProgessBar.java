/*
 * Creates a ProgressBar in the system horizontal style. init makes it determinate with a range of
 * 0 to 100 and resets the progress to 0.
 */
package com.tv.plugin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress from 0 to 100.
 */
public class SFProgessBar extends ProgressBar {
    public SFProgessBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public final void init() {
        setIndeterminate(false);
        setMax(100);
        setProgress(0);
    }
}
