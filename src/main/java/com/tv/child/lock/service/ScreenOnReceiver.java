/*
 * On each registered broadcast, re-shows the lock layer if the "is_setting_passwd" flag is set.
 * FloatLayerManager's shown flag means repeated events add nothing while the layer is already up.
 */
package com.tv.child.lock.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tv.child.lock.manager.FloatLayerManager;
import com.tv.child.lock.manager.LockPrefs;

final class ScreenOnReceiver extends BroadcastReceiver {
    final BgService service;

    ScreenOnReceiver(BgService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (LockPrefs.getBoolean(context.getApplicationContext(), "is_setting_passwd")) {
            FloatLayerManager.getInstance(context.getApplicationContext()).show();
        }
    }
}
