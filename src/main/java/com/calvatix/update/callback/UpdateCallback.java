/*
 * Declares the single method through which numeric update statuses and their update info are
 * delivered.
 */
package com.calvatix.update.callback;

import com.calvatix.update.model.UpdateInfo;

public interface UpdateCallback {
    // 0 update available, 1 up to date, 2 forced update, 3 no update info,
    // 4 downloading, 5 matching package already downloaded
    void onStatus(int status, UpdateInfo info);
}
