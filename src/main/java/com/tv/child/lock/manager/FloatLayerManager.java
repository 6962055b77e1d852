package com.tv.child.lock.manager;

import android.content.Context;
import android.view.WindowManager;

import com.tv.child.lock.view.FloatLayer;
import com.tv.child.lock.view.OnPasswordMatchListener;

public class FloatLayerManager {
    private static volatile FloatLayerManager instance;
    private boolean shown = false;
    FloatLayer layer;
    private WindowManager windowManager;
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
        this.windowManager = (WindowManager) context.getSystemService("window");
        this.layer = new FloatLayer(context);
        this.layer.setCallback(this.layerListener);
    }

    public final void show() {
        if (!this.shown) {
            this.shown = true;
            // Full-screen system alert window that keeps the screen on
            this.windowManager.addView(this.layer,
                    new WindowManager.LayoutParams(-1, -1, 2003, 1152, -1));
        }
    }

    public final void hide() {
        this.windowManager.removeView(this.layer);
        this.shown = false;
    }

    public final void setUnlockListener(OnUnlockListener listener) {
        this.unlockListener = listener;
    }
}
