/*
 * Runnable that passes a stored APK path to AdbInstaller.install. setPath must be called before
 * run, and it returns this so the task can be handed straight to a new Thread.
 */
package com.calvatix.update;

import com.calvatix.update.util.AdbInstaller;

final class InstallTask implements Runnable {
    final UpdateImpl owner;
    private String path;

    InstallTask(UpdateImpl owner) {
        this.owner = owner;
    }

    public final Runnable setPath(String path) {
        this.path = path;
        return this;
    }

    @Override
    public final void run() {
        AdbInstaller.install(this.path);
    }
}
