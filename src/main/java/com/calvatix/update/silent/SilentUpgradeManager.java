/*
 * Process-wide coordinator for silent upgrades. getInstance builds one instance that owns an
 * UpgradeHandler, an ApkManager and a weak reference to the application context. Upgrade info
 * arrives through receiveUpgradeInfo, which queues an install check, and timed messages queued at
 * construction drive the download attempt and a daily update check. UpgradeHandler reads this
 * class's package-private fields directly and ignores every message until upgradeInfo is set.
 * After an install check, the stored preferences are reset and a success or failure dialog is
 * shown through dialogHost.
 */
package com.calvatix.update.silent;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calvatix.update.model.UpgradeInfo;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SilentUpgradeManager {
    private static SilentUpgradeManager instance = null;

    /**
     * Instance field initializers such as downloadCallback run before this body, so they are
     * already set when the constructor runs. If the package lookup fails, packageName stays null
     * and versionCode stays 0.
     */
    private SilentUpgradeManager(Context context) {
        handler = new UpgradeHandler(this);
        apkManager = new ApkManager(context.getApplicationContext());
        packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            packageName = context.getPackageName();
            versionCode = packageInfo.versionCode;
        }

        contextRef = new WeakReference<Context>(context.getApplicationContext());

        // The daily message fires after 86,400,000 ms and the first download attempt after 50,000
        // ms. Each takes effect only if upgradeInfo has been received by then.
        handler.sendEmptyMessageDelayed(MSG_RESET_DAILY, 1000 * 60 * 60 * 24);
        Log.d(TAG, "ready to install ");
        handler.sendEmptyMessageDelayed(MSG_DOWNLOAD, 1000 * 50);
    }

    /**
     * Derives a stable name from the URL plus the version code, so ApkManager and ApkHandler
     * compute the same file. Returns null for null info; when MD5 is available, the name is 32 hex
     * characters followed by .apk.
     */
    public static String apkFileName(UpgradeInfo upgradeInfo) {
        String fileName = null;
        if (upgradeInfo != null) {
            fileName = md5Hex(upgradeInfo.getUrl() + upgradeInfo.getVersionCode(), "upgrade") + ".apk";
        }
        return fileName;
    }

    /**
     * Hashes the string with the key appended, or the string alone when the key is null, using the
     * platform default charset. Returns lowercase hex, or null if MD5 is unavailable.
     */
    private static String md5Hex(String string, String key) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] byteArray = null;
        if (messageDigest != null) {
            if (key != null) {
                byteArray = messageDigest.digest((string + key).getBytes());
            } else {
                byteArray = messageDigest.digest(string.getBytes());
            }
            final int N = byteArray.length;
            final char[] resultCharArray = new char[N * 2];
            int index = 0;
            // Each byte yields two characters, high nibble first, and masking with 0xF removes
            // sign extension. Example: byte 0xA3 (-93) shifts to -6, which masks to 10 and gives
            // a; 0xA3 masked gives 3, so the pair is a3.
            for (int i = 0; i < N; i++) {
                final byte b = byteArray[i];
                resultCharArray[index++] = Integer
                        .toHexString(0xF & (b >> 4)).charAt(0);
                resultCharArray[index++] = Integer.toHexString(0xF & b)
                        .charAt(0);
            }
            return new String(resultCharArray);
        }
        return null;
    }

    // 1 minute = 60000
    static final int MSG_CHECK_INSTALLED = 0;
    static final int MSG_DOWNLOAD = 1;
    static final int MSG_RESET_DAILY = 2;
    private final String TAG = "SilentUpgradeManager";
    private String packageName;
    int versionCode;
    private boolean busy = false;
    UpgradeInfo upgradeInfo;
    Handler handler;
    DownloadCallback downloadCallback = new DownloadFinishCallback(this);
    ApkManager apkManager;
    WeakReference<Context> contextRef;
    UpgradeDialogHost dialogHost;
    PackageManager packageManager;

    /**
     * Synchronized so only one instance is created. The context from the first call builds it, and
     * later context arguments are ignored.
     */
    public static SilentUpgradeManager getInstance(Context context) {
        synchronized (SilentUpgradeManager.class) {
            if (instance == null) {
                instance = new SilentUpgradeManager(context);
            }
        }
        return instance;
    }

    public final void cancel() {
        if (apkManager != null) {
            apkManager.cancel();
        }
    }

    /**
     * Removing before sending keeps at most one immediate install check queued when info arrives
     * repeatedly.
     */
    public final void receiveUpgradeInfo(UpgradeInfo upgradeInfo) {
        this.upgradeInfo = upgradeInfo;
        Log.d(TAG, "receive info " + upgradeInfo);
        handler.removeMessages(MSG_CHECK_INSTALLED);
        handler.sendEmptyMessage(MSG_CHECK_INSTALLED);
    }

    // clear update info
    void clearUpgradeInfo() {
        // Nothing happens once the context has been collected. Otherwise the three keys are reset
        // with synchronous commits. The value -1 matches the default UpgradeHandler reads, so a
        // cleared version code behaves as if it was never saved.
        Context context = contextRef.get();
        if (context != null) {
            Log.d(TAG, "clearUpgradeInfo");
            SharedPreferences.Editor editor = context.getSharedPreferences(
                        "update_shared_prefs", Context.MODE_PRIVATE).edit();
            if (editor != null) {
                editor.putString("key_update_log", "").commit();
            }
            editor = context.getSharedPreferences("update_shared_prefs", Context.MODE_PRIVATE).edit();
            if (editor != null) {
                editor.putInt("key_version_code", -1).commit();
            }
            editor = context.getSharedPreferences("update_shared_prefs", Context.MODE_PRIVATE).edit();
            if (editor != null) {
                editor.putString("key_update_file_path", "").commit();
            }
        }
    }

    /**
     * Requires a dialog host and a live context. A failed install shows only the failure dialog. A
     * successful one shows the success dialog and then fills in and rearranges its views.
     */
    void showInstalledDlg(boolean success) {
        Log.d(TAG, "showInstalledDlg");
        if (dialogHost != null) {
            Context dialogContext = contextRef.get();
            if (dialogContext != null) {
                Dialog dialog = null;
                if (!success) {
                    // failure
                    dialog = dialogHost.getFailureDialog();
                    if (dialog != null) {
                        dialog.show();
                    }
                } else {
                    dialog = dialogHost.getSuccessDialog();
                    if (dialog != null) {
                        dialog.show();
                    }

                    View titleView = dialogHost.getTitleView();
                    if (titleView != null) {
                        if (titleView instanceof TextView) {
                            String resStr = "";
                            if (!TextUtils
                                        .isEmpty("upgrade_installed_success_title")) {
                                // getIdentifier returns 0 for an unknown name, which leaves resStr
                                // empty, so the title becomes an empty string.
                                int resId = dialogContext
                                            .getResources()
                                            .getIdentifier(
                                                "upgrade_installed_success_title",
                                                "string",
                                                dialogContext.getPackageName());
                                if (resId > 0) {
                                    resStr = dialogContext.getResources()
                                                 .getString(resId);
                                }
                            }
                            String title = "";
                            // Any exception from formatting, such as a format that does not fit
                            // the version name, leaves the title empty.
                            try {
                                title = String.format(resStr,
                                            upgradeInfo
                                                .getVersionName());
                            } catch (Exception ex) {
                            }
                            ((TextView) titleView).setText(title);
                        }
                    }

                    View messageView = dialogHost.getMessageView();
                    if (messageView != null) {
                        if (messageView instanceof TextView) {
                            ((TextView) messageView)
                                .setText(upgradeInfo
                                             .getDescription());
                        }
                    }

                    // The progress and extra views are hidden. The confirm button is shown and
                    // wired to DismissClickListener, which closes the success dialog.
                    View progressView = dialogHost.getProgressView();
                    if (progressView != null) {
                        progressView.setVisibility(View.GONE);
                    }

                    View extraView = dialogHost.getExtraView();
                    if (extraView != null) {
                        extraView.setVisibility(View.GONE);
                    }

                    View confirmButton = dialogHost.getConfirmButton();
                    if (confirmButton != null) {
                        confirmButton.setVisibility(View.VISIBLE);
                        confirmButton.setOnClickListener(new DismissClickListener(this));
                    }
                }

            }
        }
    }

}
