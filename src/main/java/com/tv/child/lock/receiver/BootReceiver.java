/*
 * When a broadcast arrives, this shows the lock layer if the "is_setting_passwd" flag is set. It
 * then always starts the background service, which re-shows the layer on later screen-on events.
 */
package com.tv.child.lock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tv.child.lock.manager.FloatLayerManager;
import com.tv.child.lock.manager.LockPrefs;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (LockPrefs.getBoolean(context.getApplicationContext(),
                "is_setting_passwd")) {
            FloatLayerManager.getInstance(context.getApplicationContext()).show();
        }
        Intent serviceIntent = new Intent();
        // The service is addressed by action name only, with no component set.
        serviceIntent.setAction("com.tv.child.lock.BgService");
        context.getApplicationContext().startService(serviceIntent);
    }
}
