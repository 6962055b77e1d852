/*
 * Registers ScreenOnReceiver for user-present, screen-on and a custom screen-on action for as long
 * as the service lives, so these events can re-show the lock layer. onDestroy unregisters the
 * receiver before calling the superclass. Binding is not supported, since onBind returns null.
 */
package com.tv.child.lock.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class BgService extends Service {

    private BroadcastReceiver screenReceiver = new ScreenOnReceiver(this);
    private IntentFilter filter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The filter is built in onCreate, while the receiver is created at field initialisation.
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction("android.intent.action.LETV_SCREENON");
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }
}
