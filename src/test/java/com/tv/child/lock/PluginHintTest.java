/*
 * Checks the plugin download hint that HomeActivity shows at start. It appears once across two
 * launches. Its download button closes it, fetches plugin.apk from the stub server into
 * CalvatixUpdateManager's download folder and starts an install activity for it. Cancelling, or a
 * wrong checksum, starts nothing. Downloads run on a background thread, so waitFor idles the main
 * looper until their results arrive.
 */
package com.tv.child.lock;

import static com.tv.child.lock.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.calvatix.update.CalvatixUpdateManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PluginHintTest {
    @Rule
    public TestSupport.Host host = new TestSupport.Host();
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void hintShownOnceDownloadsAndInstalls() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.plugin_app_name), text(dialog, R.id.plugin_app_name));
        Robolectric.buildActivity(HomeActivity.class).setup();
        // A second launch shows no new dialog, so the hint is remembered after the first showing.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        dialog.findViewById(R.id.plugin_download_now).performClick();
        // The install start comes from the download thread, so the main looper is idled until the
        // intent appears.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertFalse(dialog.isShowing());
        assertEquals("0.00", text(dialog, R.id.plugin_progress_current));
        assertEquals("/0.00MB", text(dialog, R.id.plugin_progress_total));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        File apk = new File(CalvatixUpdateManager.getDownloadDir(activity), "plugin.apk");
        // The installer is reached through a file URI and the package-archive type, which matches
        // the filter that prepareDevice registers.
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void wrongMd5OrCancelInstallsNothing() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Dialog first = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.plugin_download_cancel).performClick();
        assertFalse(first.isShowing());

        // showHint returns true once the dialog is shown; the checksum given does not match the
        // served plugin.apk.
        assertTrue(new DownloadHintDialog(activity).showHint(2, "Other", app.getString(R.string.plugin_url),
                "0123456789abcdef0123456789abcdef"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.plugin_download_now).performClick();
        File apk = new File(CalvatixUpdateManager.getDownloadDir(activity), "plugin.apk");
        waitFor(() -> !dialog.isShowing());
        waitFor(() -> !apk.exists());
        Thread.sleep(100); // the download thread ends right after the delete
        // The final idle runs anything the finished thread posted, so the null check sees whether
        // an install was started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
