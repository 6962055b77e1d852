/*
 * Runs pm install -r on the given path as a child process and blocks the calling thread until it
 * exits, then logs the exit code. The -r flag reinstalls over an existing package. Failures are
 * printed, not thrown.
 */
package com.calvatix.update.util;

import android.util.Log;

/**
 * Hands an APK to the device's package manager command; works on a device only.
 */
public final class AdbInstaller {
    public static void install(String path) {
        try {
            int code = Runtime.getRuntime().exec(new String[]{"pm", "install", "-r", path}).waitFor();
            Log.d("AdbInstaller", "pm install " + path + " exit " + code);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
