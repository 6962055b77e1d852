/*
 * Supplies the views that PluginHintDialog drives. getDialog builds the Dialog on its first call,
 * inflating the hint layout and caching each child view in a field, and the getters then return
 * those cached views. The getters return null, and updateProgress has no text views, until
 * getDialog has run once, so it must be called first. updateProgress shows two-decimal megabyte
 * text from HomeActivity.toMegabytes and dismisses the dialog once current equals total.
 * updateAdvSn keeps a serial number in the default shared preferences.
 */
package com.tv.child.lock;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calvatix.update.screen.ScreenScaler;
import com.tv.plugin.PluginHintDialog;
import com.tv.plugin.SFProgessBar;

final class DownloadHintDialog extends PluginHintDialog {
    final HomeActivity activity;
    private Dialog dialog = null;
    private View contentView = null;

    private TextView appNameView = null;
    private View downloadButton;
    private View cancelButton;
    private View operationContainer;
    private View progressContainer;
    private TextView progressCurrentText;
    private TextView progressTotalText;
    private SFProgessBar progressBar;
    private TextView titleView;

    DownloadHintDialog(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Dialog getDialog() {
        // The dialog and content view are created together on the first call, and later calls
        // return the same dialog.
        if (this.dialog == null) {
            this.dialog = new Dialog(activity, R.style.dialog);
            if (this.contentView == null) {
                this.contentView = activity.getLayoutInflater().inflate(R.layout.layout_dialog_hint, null);
                this.appNameView = (TextView) contentView.findViewById(R.id.plugin_app_name);
                this.downloadButton = contentView.findViewById(R.id.plugin_download_now);
                this.cancelButton = contentView.findViewById(R.id.plugin_download_cancel);
                this.operationContainer = contentView.findViewById(R.id.plugin_operation_container);
                this.progressContainer = contentView.findViewById(R.id.plugin_progress_container);
                this.progressCurrentText = (TextView) contentView.findViewById(R.id.plugin_progress_current);
                this.progressTotalText = (TextView) contentView.findViewById(R.id.plugin_progress_total);
                this.progressBar = (SFProgessBar) contentView.findViewById(R.id.plugin_progressbar);
                // The progress bar is initialised once, right after lookup, so it is ready before
                // any updateProgress call.
                this.progressBar.init();
                this.titleView = (TextView) contentView.findViewById(R.id.plugin_title);
                // Adds 12 units of extra line spacing, scaled to the screen by ScreenScaler, with
                // a multiplier of 1.0.
                this.appNameView.setLineSpacing(ScreenScaler.getInstance(activity).scale(12), 1.0f);
                dialog.setContentView(contentView);
            }
        }
        return dialog;
    }

    // Stores the new serial and reports whether it is newer than the stored one.
    @Override
    protected final boolean updateAdvSn(int calvatixAdvSn) {
        // The stored serial reads as 0 when none was saved. It is then overwritten every time, so
        // a lower serial still replaces it. For example, with 5 stored, passing 7 stores 7 and
        // returns true, and passing 7 again returns false.
        int preSn = PreferenceManager.getDefaultSharedPreferences(BaseApplication.instance)
                .getInt("CalvatixAdvSn", 0);
        PreferenceManager.getDefaultSharedPreferences(BaseApplication.instance).edit()
                .putInt("CalvatixAdvSn", calvatixAdvSn).commit();
        return calvatixAdvSn > preSn;
    }

    @Override
    public final void setAppName(String appName) {
        // Null or empty names are ignored, so the previous text stays.
        if (appNameView != null && !TextUtils.isEmpty(appName)) {
            appNameView.setText(appName);
        }
    }

    @Override
    public final View getDownloadButton() {
        return downloadButton;
    }

    @Override
    public final View getTitleView() {
        return titleView;
    }

    @Override
    public final View getCancelButton() {
        return cancelButton;
    }

    @Override
    public final View getOperationContainer() {
        return this.operationContainer;
    }

    @Override
    public final View getProgressContainer() {
        return this.progressContainer;
    }

    @Override
    public final void updateProgress(int total, int current) {
        // For example, if toMegabytes(total) is 3.5 and toMegabytes(current) is 1.25, the texts
        // read "/3.50MB" and "1.25".
        String totalText = String.format("/%1$.2fMB", HomeActivity.toMegabytes(total));
        String currentText = String.format("%1$.2f", HomeActivity.toMegabytes(current));
        this.progressTotalText.setText(totalText);
        this.progressCurrentText.setText(currentText);
        // A zero total skips the bar and the dismiss, which avoids dividing by zero, but the texts
        // are still updated. For example, current 512 of total 1024 gives a bar value of (int)(0.5
        // * 100) = 50.
        if (total != 0) {
            this.progressBar.setProgress((int) (((float) current / total) * 100.0f));
            // Dismisses only on an exact match and only while the dialog is showing, so repeated
            // final updates do not dismiss it twice.
            if (current == total && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }
    }
}
