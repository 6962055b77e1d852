/*
 * Single entry point for update checks. One shared instance holds a weak reference to the latest
 * caller's context, while the static setters write into UpdateConfig fields that UpdateImpl reads.
 * Each checkUpdate call cancels the previous UpdateImpl, drops it and builds a new one with the
 * default callback, so only one check or download runs through this manager at a time. isUpdating
 * and reset pass through to the current UpdateImpl and do nothing before the first check.
 * getDownloadDir is shared with UpdateImpl, so the version scan and the download use the same
 * folder.
 */
package com.calvatix.update;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.calvatix.update.callback.UpdateCallback;
import com.calvatix.update.config.UpdateConfig;
import com.calvatix.update.silent.SilentUpgradeManager;

import java.io.File;
import java.lang.ref.WeakReference;

public class CalvatixUpdateManager {
    private static CalvatixUpdateManager instance;
    private UpdateImpl updater;
    /**
     * Weak, so the shared instance does not keep an Activity alive. getInstance replaces it on
     * every call.
     */
    WeakReference<Context> contextRef;
    private UpdateCallback defaultCallback = new DefaultUpdateCallback(this);
    UpdateCallback callback = null;
    /**
     * Starts at 3, and getStatus returns it as it stands.
     */
    int status = 3;

    private CalvatixUpdateManager(Context context) {
        this.contextRef = new WeakReference<Context>(context);
    }

    public final boolean isUpdating() {
        if (this.updater != null) {
            return this.updater.isDialogShowing();
        }
        return false;
    }

    public static CalvatixUpdateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CalvatixUpdateManager.class) {
                instance = new CalvatixUpdateManager(context);
            }
        }
        // Runs on every call, so later checks use the context of the most recent caller.
        instance.contextRef = new WeakReference<Context>(context);
        return instance;
    }

    public static void setUpdateUrl(String url) {
        UpdateConfig.updateUrl = url;
    }

    public static void setChannel(String channel) {
        UpdateConfig.channel = channel;
    }

    public final int getStatus() {
        Log.d("CalvatixUpdateManager", "getStatus " + this.status);
        return this.status;
    }

    public final void reset() {
        if (this.updater != null) {
            this.updater.clearController();
        }
    }

    /**
     * Picks the configured downloadDir, adding a trailing separator if missing. Otherwise it uses
     * a DOWNLOAD folder on external storage, or the app's internal files dir when external storage
     * is not both readable and writable. The folder is created when absent. Example: downloadDir
     * "/sdcard/apk" returns "/sdcard/apk/".
     */
    public static String getDownloadDir(Context context) {
        String dir;
        if (isExternalStorageAvailable()) {
            if (UpdateConfig.downloadDir != null) {
                dir = UpdateConfig.downloadDir;
                if (!dir.endsWith(File.separator)) {
                    dir = dir + File.separator;
                }
            } else {
                dir = Environment.getExternalStorageDirectory().toString() + File.separator + "DOWNLOAD" + File.separator;
            }
        } else if (context != null) {
            dir = context.getFilesDir() + File.separator;
        } else {
            dir = null;
        }
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dir;
    }

    private static boolean isExternalStorageAvailable() {
        boolean mExternalStorageAvailable;
        boolean mExternalStorageWriteable;
        try {
            // External storage counts only when it is mounted and its root can be both read and
            // written. Any exception counts as unavailable.
            if (Environment.getExternalStorageState().equals("mounted")) {
                File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
                mExternalStorageAvailable = f.canRead();
                mExternalStorageWriteable = f.canWrite();
            } else {
                mExternalStorageAvailable = false;
                mExternalStorageWriteable = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mExternalStorageAvailable = false;
            mExternalStorageWriteable = false;
        }
        if (!mExternalStorageWriteable || !mExternalStorageAvailable) {
            return false;
        }
        return true;
    }

    public static void setLanguage(String lang) {
        UpdateConfig.language = lang;
    }

    public final void checkUpdate(boolean showDialog) {
        Context context = this.contextRef.get();
        if (context != null) {
            if (this.updater != null) {
                this.updater.cancel();
                this.updater.clearCallback();
                this.updater = null;
            }
            // When the check comes from an Activity, the silent upgrade path is stopped first.
            // UpdateHandler later passes the fetched info back to SilentUpgradeManager.
            if (context instanceof Activity) {
                SilentUpgradeManager.getInstance(context).cancel();
            }
            if (context != null) {
                this.updater = new UpdateImpl(context, this.defaultCallback);
                // These are set before the request starts, so UpdateHandler sees this call's
                // showDialog value when the response arrives. Resetting forceShowIgnored keeps
                // versions the user ignored hidden.
                UpdateConfig.forceShowIgnored = false;
                UpdateConfig.showDialog = showDialog;
                this.updater.checkUpdate();
            }
        }
    }
}
