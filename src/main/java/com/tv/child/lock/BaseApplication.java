/*
 * Keeps the running Application in a static field from its onCreate on, which runs before any
 * activity is created.
 */
package com.tv.child.lock;

import android.app.Application;

public class BaseApplication extends Application {
    static BaseApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
