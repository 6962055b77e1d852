/*
 * Runs SilentUpgradeManager's timed work on the looper of the thread that first called
 * getInstance. MSG_CHECK_INSTALLED compares the version code saved in preferences with the running
 * app's and shows the matching dialog. MSG_DOWNLOAD looks for an APK already downloaded, and if
 * none matches it empties the download directory and starts ApkManager. MSG_RESET_DAILY asks
 * CalvatixUpdateManager to check for updates and repeats every 24 hours. All three read the
 * manager's fields directly.
 */
package com.calvatix.update.silent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calvatix.update.CalvatixUpdateManager;
import com.calvatix.update.util.Md5Utils;

import java.io.File;

final class UpgradeHandler extends Handler {
    final SilentUpgradeManager manager;

    UpgradeHandler(SilentUpgradeManager manager) {
        this.manager = manager;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Nothing runs unless the context is still alive and upgradeInfo has been received, so
        // earlier messages are consumed without being re-sent. The catch keeps any exception,
        // including those from package parsing or file access, from escaping handleMessage.
        try {
            Context context = manager.contextRef.get();
            if (context != null && manager.upgradeInfo != null) {
                switch (msg.what) {
                    case SilentUpgradeManager.MSG_CHECK_INSTALLED:
                        if (manager.upgradeInfo != null) {
                            // Example: a saved code of 42 with the app at 42 shows the success
                            // dialog, while 42 against 41, or the default -1, shows the failure
                            // dialog. Preferences are cleared afterwards, so the next check reads
                            // -1.
                            int lastUpdatedVersionCode = context.getSharedPreferences(
                                        "update_shared_prefs", Context.MODE_PRIVATE).getInt("key_version_code", -1);
                            Log.d("SilentUpgradeManager", "upgrade version code "
                                    + manager.upgradeInfo.getVersionCode() + " last remember "
                                    + lastUpdatedVersionCode + "  versoncode " + manager.versionCode);
                            if (lastUpdatedVersionCode == manager.versionCode) {
                                Log.d("SilentUpgradeManager", "安装成功");
                                manager.showInstalledDlg(true);
                            } else {
                                manager.showInstalledDlg(false);
                            }
                            manager.clearUpgradeInfo();
                            break;
                        }
                        manager.clearUpgradeInfo();
                        break;
                    case SilentUpgradeManager.MSG_DOWNLOAD:
                        CalvatixUpdateManager updateManager = CalvatixUpdateManager.getInstance(context);
                        // Only status 1 reschedules this message; every other outcome ends the
                        // attempt until MSG_DOWNLOAD is sent again.
                        switch (updateManager.getStatus()) {
                            case 1:
                                // try again in 30 seconds
                                sendEmptyMessageDelayed(SilentUpgradeManager.MSG_DOWNLOAD, 30 * 1000);
                                break;
                            // Example: info 42 with the app at 41 continues, while info 42 with
                            // the app at 42 skips everything below.
                            default:
                                // 新版本versionCode 必须大于当前app versionCode
                                if (manager.upgradeInfo.getVersionCode() > manager.versionCode) {
                                    // 当前任务没有主动检查更新
                                    if (!CalvatixUpdateManager.getInstance(context).isUpdating()) {
                                        Log.d("SilentUpgradeManager", "can update silent");
                                        // listFiles returns null when the directory is missing or
                                        // unreadable; the scan is then skipped and control falls
                                        // through to a download.
                                        File[] targetFiles = null;
                                        File file = new File(CalvatixUpdateManager
                                                    .getDownloadDir(context));
                                        targetFiles = file.listFiles();
                                        File updateFile = null;
                                        // Each file is parsed as an APK. It matches only if its
                                        // version code equals the info's, its package name equals
                                        // this app's, and, when the info carries an MD5, its file
                                        // hash equals that value. If several files match, the last
                                        // one in listing order is kept.
                                        if (targetFiles != null) {
                                            for (int i = 0; i < targetFiles.length; i++) {
                                                File targetFile = targetFiles[i];
                                                PackageInfo targetPackageInfo = manager.packageManager
                                                                                    .getPackageArchiveInfo(
                                                                                            targetFile
                                                                                                .getAbsolutePath(),
                                                                                            0);
                                                if (targetPackageInfo != null
                                                            && targetPackageInfo.versionCode == manager.upgradeInfo
                                                                                                    .getVersionCode()
                                                            && targetPackageInfo.packageName
                                                                   .equals(context.getPackageName())) {
                                                    if (!manager.upgradeInfo.hasMd5()) {
                                                        updateFile = targetFile;
                                                    } else if (manager.upgradeInfo.hasMd5()
                                                                       && manager.upgradeInfo.getMd5()
                                                                              .equals(Md5Utils
                                                                                          .fileMd5(targetFile
                                                                                              .getAbsolutePath()))) {
                                                        updateFile = targetFile;
                                                    }
                                                }
                                            }
                                        }
                                        // The directory is emptied and a fresh download started
                                        // only when no file matched; a match ends this branch with
                                        // no further action.
                                        if (updateFile == null) {
                                            // 删除目录旧版本文件
                                            try {
                                                file = new File(CalvatixUpdateManager
                                                            .getDownloadDir(context));
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            // Deletion covers only the directory's direct entries,
                                            // and File.delete does not remove a non-empty
                                            // subdirectory.
                                            if (file.exists()) {
                                                File[] olderFiles = file.listFiles();
                                                if (olderFiles != null) {
                                                    for (int i = 0; i < olderFiles.length; i++) {
                                                        olderFiles[i].delete();
                                                    }
                                                }
                                            }
                                            // 生成目标文件
                                            Log.d("SilentUpgradeManager", "silent download begin");
                                            // ApkManager saves to the same directory under
                                            // apkFileName, so the next scan can recognise the file
                                            // by its package info.
                                            manager.apkManager.startDownload(manager.upgradeInfo,
                                                        manager.downloadCallback);
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                    case SilentUpgradeManager.MSG_RESET_DAILY:
                        // The reschedule lives in this branch, so the daily cycle continues only
                        // while each message finds a live context and non-null upgradeInfo.
                        CalvatixUpdateManager.getInstance(context).checkUpdate(false);
                        manager.handler.sendEmptyMessageDelayed(SilentUpgradeManager.MSG_RESET_DAILY, 1000 * 60 * 60 * 24);
                        break;
                    default:
                        break;
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
}
