/*
 * Holds one process-wide lock layer and adds or removes it as a full-screen system alert window.
 * getInstance creates the manager once, using double-checked locking on a volatile field. The
 * first caller's context supplies the window manager and the layer, and every caller shown here
 * passes the application context. The shown flag stops show from adding the view twice, and hide
 * clears the flag. A password match travels from the layer through FloatLayerListener to
 * unlockListener and then hide.
 */
package com.tv.child.lock.manager;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.WindowManager;

import com.tv.child.lock.view.FloatLayer;
import com.tv.child.lock.view.OnPasswordMatchListener;

public class FloatLayerManager {
    private static volatile FloatLayerManager instance;
    private boolean shown = false;
    FloatLayer layer;
    private WindowManager windowManager;
    /**
     * Field initialisers run before the constructor body, so this listener already exists when the
     * constructor passes it to setCallback.
     */
    private OnPasswordMatchListener layerListener = new FloatLayerListener(this);
    public OnUnlockListener unlockListener;

    public static FloatLayerManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FloatLayerManager.class) {
                if (instance == null) {
                    instance = new FloatLayerManager(context);
                }
            }
        }
        return instance;
    }

    private FloatLayerManager(Context context) {
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.layer = new FloatLayer(context);
        this.layer.setCallback(this.layerListener);
    }

    public final void show() {
        if (!this.shown) {
            this.shown = true;
            // Full-screen system alert window that keeps the screen on
            this.windowManager.addView(this.layer,
                    new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                            PixelFormat.OPAQUE));
        }
    }

    public final void hide() {
        this.windowManager.removeView(this.layer);
        this.shown = false;
    }

    public final void setUnlockListener(OnUnlockListener listener) {
        // Only one listener is kept, and each call replaces the previous one.
        this.unlockListener = listener;
    }
}
