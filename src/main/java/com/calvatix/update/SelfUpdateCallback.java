/*
 * Carries the result of the request started by checkUpdate to the owner's handler thread. Data is
 * posted as message 0, which leads to handleUpdateInfo, and an error as empty message 1, so no UI
 * work happens on the request thread.
 */
package com.calvatix.update;

import android.util.Log;

import com.calvatix.update.config.UpdateConfig;
import com.calvatix.update.net.ResponseCallback;

final class SelfUpdateCallback implements ResponseCallback {
    final UpdateImpl owner;

    SelfUpdateCallback(UpdateImpl owner) {
        this.owner = owner;
    }

    @Override
    public final void onData(Object data) {
        Log.d("CalvatixUpdateImpl", "self update onGetData");
        this.owner.handler.sendMessage(this.owner.handler.obtainMessage(0, data));
    }

    @Override
    public final void onError(String msg) {
        if (UpdateConfig.debug) {
            Log.e("CalvatixUpdateImpl", msg);
        }
        this.owner.handler.sendEmptyMessage(1);
    }
}
