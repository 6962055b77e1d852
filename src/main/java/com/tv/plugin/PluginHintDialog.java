/*
 * Shows a dialog built by the subclass that offers a plugin app, and on download fetches the APK
 * and opens the system installer. showHint first asks updateAdvSn, so the dialog appears only for
 * a serial the subclass accepts; it then wires the two buttons and shows it. download swaps the
 * operation views for the progress views and runs a FileDownloader on a new thread. Progress and
 * the final install are posted back through one main-looper Handler. The subclass must return the
 * same dialog and views on every call, because showHint and download fetch them again.
 */
package com.tv.plugin;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.calvatix.update.CalvatixUpdateManager;
import com.tv.plugin.download.DownloadListener;
import com.tv.plugin.download.FileDownloader;

import java.io.File;

/**
 * Offers a plugin app for download; the subclass gives the dialog and its views.
 */
public abstract class PluginHintDialog {
    /**
     * Created on the main looper, so runnables posted from the download thread run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public abstract Dialog getDialog();

    // Stores the serial and reports whether it is newer than the stored one
    protected abstract boolean updateAdvSn(int calvatixAdvSn);

    public abstract void setAppName(String appName);

    public abstract View getDownloadButton();

    public abstract View getTitleView();

    public abstract View getCancelButton();

    public abstract View getOperationContainer();

    public abstract View getProgressContainer();

    public abstract void updateProgress(int total, int current);

    // Shows the hint once for each newer serial
    public final boolean showHint(int advSn, String appName, final String url, final String md5) {
        // updateAdvSn also records the serial. A false answer shows nothing and returns false.
        if (!updateAdvSn(advSn)) {
            return false;
        }
        final Dialog dialog = getDialog();
        setAppName(appName);
        // Every showing starts on the operation views with progress hidden, even if an earlier
        // download switched them.
        getOperationContainer().setVisibility(View.VISIBLE);
        getProgressContainer().setVisibility(View.GONE);
        getDownloadButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's context serves both for the download folder and for the installer
                // intent.
                download(dialog.getContext(), url, md5);
            }
        });
        getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // Focus goes to the download button after show, so the remote's OK key picks it.
        getDownloadButton().requestFocus();
        return true;
    }

    private void download(final Context context, String url, String md5) {
        getOperationContainer().setVisibility(View.GONE);
        getProgressContainer().setVisibility(View.VISIBLE);
        // The file name is the URL text after the last slash, placed in the update library's
        // download folder; for example, a URL ending in /a/plugin.apk saves plugin.apk. A URL with
        // no slash keeps the whole string, because lastIndexOf gives -1 and substring then starts
        // at 0.
        final File file = new File(CalvatixUpdateManager.getDownloadDir(context),
                url.substring(url.lastIndexOf('/') + 1));
        FileDownloader downloader = new FileDownloader();
        downloader.configure(url, file.getParent(), file.getName(), md5, new DownloadListener() {
            @Override
            public void onProgress(final int total, final int downloadSize) {
                // Progress arrives on the download thread, so it is posted to the main looper
                // before any view changes.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(total, downloadSize);
                    }
                });
            }

            @Override
            public void onStatus(int status, String downloadUrl) {
                // Only status 2 leads to the install; every other status is ignored here.
                if (status == 2) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            install(context, file);
                        }
                    });
                }
            }

            @Override
            public void onVerified(boolean pass) {
            }
        });
        // Each click runs the downloader on its own new thread.
        new Thread(downloader).start();
    }

    // Hands the APK to the installer, as the update library does
    private static void install(Context context, File file) {
        // The VIEW action with the APK MIME type asks the system to open an installer.
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start it. Failures such as a missing
        // handler are printed, not thrown.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
