/*
 * Runs one update check and everything that follows it. checkUpdate sends an UpdateRequest, and
 * the result arrives through SelfUpdateCallback and UpdateHandler at handleUpdateInfo, which
 * compares version codes, reports a status and shows the update dialog. The confirm button calls
 * startDownload, which reuses a matching APK from the download folder or starts the Downloader.
 * DownloadCallback then calls installApk, which checks the MD5 and starts the package installer or
 * AdbInstaller. The package-private fields are shared with those listener classes, and stage
 * counts download attempts.
 */
package com.calvatix.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.calvatix.update.callback.UpdateCallback;
import com.calvatix.update.config.UpdateConfig;
import com.calvatix.update.download.DownloadListener;
import com.calvatix.update.download.Downloader;
import com.calvatix.update.model.UpdateInfo;
import com.calvatix.update.net.ResponseCallback;
import com.calvatix.update.net.UpdateRequest;
import com.calvatix.update.parser.JsonUpdateParser;
import com.calvatix.update.screen.ScreenScaler;
import com.calvatix.update.task.TaskRunner;
import com.calvatix.update.util.Md5Utils;
import com.calvatix.update.view.UpdateView;

import java.io.File;

final class UpdateImpl {
    Context context;
    Downloader downloader;
    Dialog dialog;
    /**
     * Built with this updater as both arguments, so every message acts on this instance.
     */
    UpdateHandler handler = new UpdateHandler(this, this);
    UpdateCallback callback;
    private final int mode = 2;
    DownloadListener progressListener = new DownloadCallback(this);
    /**
     * 0 means first download, 1 a retry after one mismatch, and 2 means the file was accepted or a
     * second mismatch happened. handleUpdateInfo resets it to 0.
     */
    int stage = 0;
    UpdateView updateView;
    /**
     * Set by handleUpdateInfo and read by startDownload and DownloadCallback, so the latest
     * check's info drives the download.
     */
    UpdateInfo updateInfo;
    /**
     * When non-null, handleUpdateInfo and startDownload leave the built-in dialog's views alone.
     * checkUpdate resets it to null.
     */
    UpdateDialogHost host;
    UpdateController controller = null;

    public UpdateImpl(Context context, UpdateCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public final void clearController() {
        this.controller = null;
    }

    /**
     * True when the built-in dialog is showing or the host reports itself active.
     */
    public final boolean isDialogShowing() {
        boolean show = false;
        if (this.dialog != null) {
            show = this.dialog.isShowing();
        }
        if (this.host != null) {
            return show | this.host.isActive();
        }
        return show;
    }

    public final void clearCallback() {
        this.callback = null;
    }

    /**
     * Throws before any request when no update URL was configured. The request runs on TaskRunner,
     * and its result comes back through SelfUpdateCallback.
     */
    public final void checkUpdate() {
        this.host = null;
        if (UpdateConfig.updateUrl == null) {
            throw new NullPointerException("update url is null");
        }
        JsonUpdateParser parser = new JsonUpdateParser();
        String channel = UpdateConfig.channel;
        // Channel, language and the installed versionCode are sent as request headers when known.
        // A missing package info only leaves out the code header.
        if (!TextUtils.isEmpty(channel)) {
            parser.putHeader("channel", channel);
        }
        String lang = UpdateConfig.language;
        if (!TextUtils.isEmpty(lang)) {
            parser.putHeader("lang", lang);
        }
        PackageInfo pi = null;
        try {
            pi = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pi != null) {
            parser.putHeader("code", String.valueOf(pi.versionCode));
        }
        ResponseCallback callback = new SelfUpdateCallback(this);
        try {
            TaskRunner.execute(new UpdateRequest(callback, parser));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Status codes passed to the callback: 0 update available, 1 up to date,
    // 2 forced update, 3 no update info, 5 matching package already downloaded.
    static void handleUpdateInfo(UpdateImpl impl, UpdateInfo info) {
        // Throws once the context is gone. Otherwise it stores the info, resets stage, and sets
        // status by comparing the installed versionCode with the server's. Example: installed 12
        // against a non-forced 15 gives 0, and a file in the download folder whose archive
        // versionCode is 15 raises that to 5. Installed 15 gives 1. A lookup failure for the app's
        // own package also gives 1.
        File foundFile = null;
        int status = 3;
        if (impl.context == null) {
            throw new NullPointerException("context is null");
        }
        impl.updateInfo = info;
        impl.stage = 0;
        if (info == null) {
            if (impl.callback != null) {
                impl.callback.onStatus(3, info);
            }
            return;
        }
        PackageManager pm = impl.context.getPackageManager();
        try {
            int localVersion = pm.getPackageInfo(impl.context.getPackageName(), 0).versionCode;
            if (localVersion < info.getVersionCode()) {
                status = info.isForceUpdate() ? 2 : 0;
            } else if (localVersion >= info.getVersionCode()) {
                status = 1;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            status = 1;
        }
        // Only an optional update looks for an earlier download. A forced update stays at 2 even
        // when the file is already present.
        if (status == 0) {
            File saveDir = new File(CalvatixUpdateManager.getDownloadDir(impl.context));
            if (saveDir.exists()) {
                File[] fs = saveDir.listFiles();
                if (fs != null) {
                    for (File file : fs) {
                        PackageInfo archiveInfo = null;
                        try {
                            archiveInfo = impl.context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
                        } catch (Exception e) {
                        }
                        // Any matching archive counts. If several match, the last one listed is
                        // kept.
                        if (archiveInfo != null && archiveInfo.versionCode == info.getVersionCode()) {
                            foundFile = file;
                        }
                    }
                }
            }
            if (foundFile != null) {
                status = 5;
            }
        }
        if (impl.callback != null) {
            impl.callback.onStatus(status, info);
        }
        switch (status) {
            case 0:
            case 5:
                if (info != null) {
                    int versionCode = info.getVersionCode();
                    Context context = impl.context;
                    // -1 means no ignored version. The dialog is held back only when the saved
                    // version equals this one, forceShowIgnored is false, and the server does not
                    // mark the update alwaysShow.
                    boolean notIgnored = versionCode != (context != null
                            ? context.getSharedPreferences("upgrade_ignore", Context.MODE_PRIVATE).getInt("upgrade_ignore", -1) : -1)
                            || UpdateConfig.forceShowIgnored;
                    if (info.isAlwaysShow() || notIgnored) {
                        // With a host dialog, only a Downloader is prepared and the host view's
                        // click starts the download. The built-in dialog is not shown.
                        if (impl.host != null && impl.host.getDialog() != null) {
                            impl.downloader = new Downloader();
                            if (impl.host.getView() != null) {
                                impl.host.getView().setOnClickListener(new CheckClickListener(impl));
                            }
                            break;
                        }
                        impl.showUpdateDialog(info);
                    }
                }
                break;
            case 2:
                // A forced update is shown without checking the ignore preference.
                impl.showUpdateDialog(info);
                break;
            default:
                break;
        }
    }

    /**
     * Stops a running download and cancels the dialog. The manager calls this before replacing the
     * updater with a new check.
     */
    public final void cancel() {
        if (this.downloader != null) {
            this.downloader.cancel();
        }
        if (this.dialog != null) {
            this.dialog.cancel();
        }
    }

    /**
     * Always replaces the downloader, but builds a dialog only when none is showing, so a repeated
     * call keeps the visible dialog and its listeners. Exceptions and errors are printed and
     * swallowed, leaving the callback with the status it already received.
     */
    final void showUpdateDialog(UpdateInfo info) {
        try {
            if (this.context == null) {
                throw new NullPointerException("context is null");
            }
            this.downloader = new Downloader();
            if (this.dialog == null || !this.dialog.isShowing()) {
                if (UpdateConfig.useSystemDialog) {
                    this.dialog = new UpdateDialog(this, this.context);
                } else {
                    this.dialog = new AlertDialog.Builder(this.context).create();
                }
                this.dialog.setOnKeyListener(new BackKeyListener(this, info));
                // A system-alert dialog may show from any context. An ordinary dialog is skipped
                // while its Activity is finishing, so no window is attached to a closing Activity.
                if (this.context != null && (UpdateConfig.useSystemDialog
                        || !(this.context instanceof Activity) || !((Activity) this.context).isFinishing())) {
                    this.dialog.show();
                    // The view is created after show, so apply sets it as content once the window
                    // exists.
                    this.updateView = new UpdateView(this.context);
                    apply();
                    showUpdateInfo(info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * The transparent background lets the view draw its own frame. The window is 640 units wide,
     * scaled by ScreenScaler, and its height wraps the content.
     */
    private void apply() {
        ScreenScaler.getInstance(this.context).apply();
        WindowManager.LayoutParams bmpParams = this.dialog.getWindow().getAttributes();
        this.dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.dialog.getWindow().setAttributes(bmpParams);
        this.dialog.setContentView(this.updateView);
        ScreenScaler.getInstance(this.context).apply();
        this.dialog.getWindow().setLayout(ScreenScaler.getInstance(this.context).scale(640), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showUpdateInfo(UpdateInfo sub) {
        this.updateView.showConfirmPage();
        if (UpdateConfig.useSystemDialog) {
            // A system dialog looks up its title string resource by name. An id of 0 means the
            // resource is absent, and the view keeps its own title.
            int systemTitleId = UpdateView.getResourceId(this.context, "calvatix_update_title_content_system_string", "string");
            if (systemTitleId != 0) {
                this.updateView.setTitle(this.context.getString(systemTitleId));
            }
        }
        this.updateView.setMessage(sub.getMessage());
        this.updateView.setVersion(sub.getVersion());
        this.updateView.setHideListener(new DismissClickListener(this));
        // A forced update cannot be dismissed by cancel or an outside touch, and BackKeyListener
        // also blocks Back. It shows a single button together with the download layout.
        if (sub != null && sub.isForceUpdate()) {
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.updateView.showSingleButton();
            this.updateView.showDownloadLayout();
        }
        this.updateView.setConfirmListener(new CheckClickListener(this));
        // The cancel button is the ignore action, so cancelling records this version as ignored.
        this.updateView.setCancelListener(new IgnoreClickListener(this, sub));
        this.updateView.requestConfirmFocus();
    }

    /**
     * Checks the MD5 when the info provides one, then sets stage 2, reports full progress, and
     * tries installers in order: the system package installer through a VIEW intent if an activity
     * handles it, otherwise AdbInstaller on a new thread. Example: an expected md5 "abc" and a
     * file hash "ABC" pass, because case is ignored.
     */
    final void installApk(File downloadFile, UpdateInfo sub) {
        if (this.context != null) {
            Log.d("CalvatixUpdateImpl", "install " + downloadFile.getAbsolutePath());
            if (!(sub == null || !sub.hasMd5() || TextUtils.isEmpty(sub.getMd5()))) {
                String filePath = downloadFile.getAbsolutePath();
                String fileMd5;
                try {
                    fileMd5 = Md5Utils.fileMd5(filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    fileMd5 = null;
                }
                Log.d("CalvatixUpdateImpl", "file " + filePath + "  file md5 " + fileMd5 + "  sub md5 " + sub.getMd5());
                // A mismatch, or a hash that could not be computed, deletes the file and sends
                // message 2 with the info, so UpdateHandler retries or gives up depending on
                // stage.
                if (fileMd5 == null || !sub.getMd5().equalsIgnoreCase(fileMd5)) {
                    try {
                        downloadFile.delete();
                    } catch (Exception e) {
                    }
                    if (UpdateConfig.debug) {
                        Log.e("CalvatixUpdateImpl", "md5 = " + fileMd5);
                    }
                    if (UpdateConfig.debug) {
                        Log.e("CalvatixUpdateImpl", "sub.getMd5() = " + sub.getMd5());
                    }
                    Message msg = this.handler.obtainMessage();
                    msg.what = 2;
                    msg.obj = sub;
                    this.handler.sendMessage(msg);
                    return;
                }
            }
            if (this.progressListener != null) {
                // Setting stage 2 before reporting equal counts makes DownloadCallback post 100
                // percent.
                this.stage = 2;
                int len = (int) downloadFile.length();
                this.progressListener.onProgress(len, len);
            }
            if (downloadFile.exists()) {
                Log.d("CalvatixUpdateImpl", "install downloadFile.exists() " + downloadFile.exists());
                boolean manualIntentStarted = false;
                try {
                    Runtime runtime = Runtime.getRuntime();
                    // Makes the files folder and the APK readable by other processes, so the
                    // installer can open a file stored in app storage.
                    Process chmod = runtime.exec("chmod 755 " + this.context.getFilesDir() + File.separator);
                    chmod.waitFor();
                    chmod.destroy();
                    chmod = runtime.exec("chmod 644 " + downloadFile.getAbsolutePath());
                    chmod.waitFor();
                    chmod.destroy();
                    PackageManager pm = this.context.getPackageManager();
                    Intent it0 = new Intent();
                    it0.setAction("android.intent.action.VIEW");
                    it0.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    it0.setDataAndType(Uri.fromFile(downloadFile), "application/vnd.android.package-archive");
                    // The intent is resolved first, so when no installer activity exists the code
                    // moves on to AdbInstaller.
                    if (pm.resolveActivity(it0, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        try {
                            Intent i = new Intent();
                            i.setAction("android.intent.action.VIEW");
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setDataAndType(Uri.fromFile(downloadFile), "application/vnd.android.package-archive");
                            this.context.startActivity(i);
                            manualIntentStarted = true;
                            try {
                                if (this.dialog != null) {
                                    this.dialog.dismiss();
                                }
                            } catch (Exception e) {
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached when no installer resolves or startActivity throws. Installation
                    // then runs on a separate thread through InstallTask.
                    if (!manualIntentStarted) {
                        try {
                            Log.d("CalvatixUpdateImpl", "install start adb install");
                            Log.d("CalvatixUpdateImpl", "package install");
                            try {
                                Toast.makeText(this.context, "开始更新", Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                            }
                            Log.d("CalvatixUpdateImpl", "package install after toast ");
                            new Thread(new InstallTask(this).setPath(downloadFile.getAbsolutePath())).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Expects updateInfo and downloader to have been set by handleUpdateInfo or showUpdateDialog,
     * and, without a host, the built-in dialog to exist. The download folder is scanned: a file
     * whose archive versionCode matches, and whose MD5 matches when one is given, is kept for
     * install, and every other regular file in the folder is deleted.
     */
    static void startDownload(UpdateImpl impl) {
        File installedPath = null;
        int installed = 0;
        if (impl.host == null && impl.dialog.isShowing()) {
            impl.updateView.showDownloadPage();
        }
        String url = impl.updateInfo.getDownloadUrl();
        if (url != null) {
            String apkName;
            try {
                apkName = url.substring(url.lastIndexOf("/"));
            } catch (Exception e) {
                e.printStackTrace();
                apkName = null;
            }
            if (TextUtils.isEmpty(apkName)) {
                apkName = "CalvatixUpdate.apk";
            }
            File dir = new File(CalvatixUpdateManager.getDownloadDir(impl.context));
            if (dir.exists() && dir.isDirectory()) {
                File[] fs = dir.listFiles();
                if (fs != null) {
                    for (File file : fs) {
                        if (file.isFile()) {
                            PackageInfo info;
                            try {
                                info = impl.context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                                info = null;
                            }
                            if (info != null && info.versionCode == impl.updateInfo.getVersionCode()) {
                                // Without an MD5, a matching version code alone accepts the file.
                                if (impl.updateInfo.hasMd5() && impl.updateInfo.getMd5().equals(Md5Utils.fileMd5(file.getAbsolutePath())) || !impl.updateInfo.hasMd5()) {
                                    if (impl.host != null) {
                                        installed = 1;
                                        installedPath = file;
                                    } else {
                                        // Without a host, the built-in bar is set to full at once,
                                        // because no download will report progress.
                                        impl.updateView.setProgress(100);
                                        installed = 1;
                                        installedPath = file;
                                    }
                                } else {
                                    file.delete();
                                }
                            } else {
                                file.delete();
                            }
                        }
                    }
                }
            }
            // Status 4 is reported once the download has started. Progress and completion then
            // come through progressListener.
            if (installed == 0) {
                String savePath = CalvatixUpdateManager.getDownloadDir(impl.context) + File.separator + apkName;
                Log.d("CalvatixUpdateImpl", "package not installed begin download path " + savePath);
                impl.downloader.download(url, savePath, impl.progressListener);
                if (impl.callback != null) {
                    impl.callback.onStatus(4, impl.updateInfo);
                }
            } else {
                Log.d("CalvatixUpdateImpl", "package existed");
                if (impl.callback != null) {
                    impl.callback.onStatus(5, impl.updateInfo);
                }
                // An existing match reports 5 and installs at once, still passing through
                // installApk's MD5 check.
                impl.installApk(installedPath, impl.updateInfo);
            }
        }
    }
}
