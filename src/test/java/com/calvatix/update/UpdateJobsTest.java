/*
 * Drives the update flow end to end under Robolectric. Each test writes a release description to
 * the stub server root and then starts HomeActivity, whose onCreate triggers the first check. It
 * then inspects the reported statuses, the shown dialog, the downloaded files and the started
 * install intent. The status callback is installed before the activity starts, so the first
 * check's status always lands at index 0. Waits go through TestSupport.waitFor because checks and
 * downloads finish on other threads.
 */
package com.calvatix.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvatix.update.config.UpdateConfig;
import com.calvatix.update.model.UpdateInfo;
import com.calvatix.update.silent.SilentUpgradeManager;
import com.calvatix.update.util.Md5Utils;
import com.tv.child.lock.HomeActivity;
import com.tv.child.lock.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// The update jobs, from HomeActivity's start against the stub server
@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * Supplies the stub server root that the releases are written to, and the report requests that
     * server recorded.
     */
    @Rule
    public TestSupport.Host host = new TestSupport.Host();
    /**
     * Copy-on-write, so statuses added from another thread can be read by the test thread without
     * locking.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private Application app;

    private HomeActivity start(String release) throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The release must be written before the activity is built, because the activity's
        // onCreate starts the check.
        TestSupport.writeRelease(host.getRoot(), release);
        // DefaultUpdateCallback forwards every status to this field, so the lambda sees each one.
        CalvatixUpdateManager.getInstance(app).callback = (status, info) -> statuses.add(status);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static Dialog updateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog counts only while it is showing and holds a view with id 1004; any other
            // dialog is skipped.
            if (dialog.isShowing() && dialog.findViewById(1004) != null) {
                return dialog;
            }
        }
        return null;
    }

    private Dialog waitForDialog() throws Exception {
        TestSupport.waitFor(() -> updateDialog() != null);
        return updateDialog();
    }

    private String percent(Dialog dialog) {
        // The percent label is found by position: child 1 of the parent of view 10001.
        ViewGroup downloadPage = (ViewGroup) dialog.findViewById(10001).getParent();
        return ((TextView) downloadPage.getChildAt(1)).getText().toString();
    }

    private Intent waitForInstall() throws Exception {
        Intent[] started = new Intent[1];
        // Polls the started-activity queue. The assignment inside the lambda keeps the intent that
        // ended the wait.
        TestSupport.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        return started[0];
    }

    /**
     * Counts accumulate over a whole test, so count is the total number of statuses expected after
     * this extra check.
     */
    private void recheck(int count) throws Exception {
        CalvatixUpdateManager.getInstance(app).checkUpdate(true);
        TestSupport.waitFor(() -> statuses.size() == count);
    }

    @Test
    public void checkShowsOnlyANewerRelease() throws Exception {
        // Release code 2 gives status 0 and a dialog showing version 1.2 and its log text.
        start(TestSupport.release(2, false, false));
        Dialog dialog = waitForDialog();
        assertEquals("1.2", ((TextView) dialog.findViewById(1111)).getText().toString());
        assertEquals("Faster unlock screen", ((TextView) dialog.findViewById(1002)).getText().toString());
        assertEquals(0, CalvatixUpdateManager.getInstance(app).getStatus());

        // With the release lowered to code 1, the second status is 1 and no update dialog is
        // showing.
        TestSupport.writeRelease(host.getRoot(), TestSupport.release(1, false, false));
        recheck(2);
        assertEquals(Integer.valueOf(1), statuses.get(1));
        assertNull(updateDialog());

        // A release whose version_code cannot be read yields status 3.
        TestSupport.writeRelease(host.getRoot(), "version_code=none\n");
        recheck(3);
        assertEquals(Integer.valueOf(3), statuses.get(2));
    }

    @Test
    public void ignoredVersionShowsAgainOnlyWhenAlwaysShown() throws Exception {
        start(TestSupport.release(2, false, false));
        // Clicking child 1 beside view 1004 closes the dialog and stores code 2 under
        // upgrade_ignore.
        Dialog dialog = waitForDialog();
        ((ViewGroup) dialog.findViewById(1004).getParent()).getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(2, app.getSharedPreferences("upgrade_ignore", 0).getInt("upgrade_ignore", -1));

        // The same release still reports status 0, but no dialog appears for the ignored code.
        recheck(2);
        assertEquals(Integer.valueOf(0), statuses.get(1));
        assertNull(updateDialog());

        // With the third release flag set, the ignored code 2 shows a dialog again.
        TestSupport.writeRelease(host.getRoot(), TestSupport.release(2, false, true));
        recheck(3);
        assertNotNull(updateDialog());
    }

    @Test
    public void downloadChecksMd5AndHandsTheApkToTheInstaller() throws Exception {
        start(TestSupport.release(2, false, false));
        Dialog dialog = waitForDialog();
        // The progress listener is driven by hand: 50 of 200 gives 25%, which appears once the
        // main looper has been idled.
        UpdateImpl impl = updater();
        impl.progressListener.onProgress(200, 50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("25%", percent(dialog));

        // Clicking view 1004 shows the download page. The run ends in an install intent whose file
        // has the stub APK's MD5.
        dialog.findViewById(1004).performClick();
        assertEquals(View.VISIBLE, ((View) dialog.findViewById(10001).getParent()).getVisibility());
        Intent install = waitForInstall();
        File apk = new File(install.getData().getPath());
        assertEquals(Md5Utils.fileMd5(new File(TestSupport.STUB_FILES, "update.apk").getPath()),
                Md5Utils.fileMd5(apk.getPath()));
        // The label reaches 100%, and a successful download sends no report.
        TestSupport.waitFor(() -> "100%".equals(percent(dialog)));
        assertTrue(host.server.reports.isEmpty());
    }

    @Test
    public void md5MismatchDownloadsTwiceMoreThenReports() throws Exception {
        start(TestSupport.release(2, false, false));
        Dialog dialog = waitForDialog();
        // Appending bytes to the served file after the check makes every download differ from the
        // release's MD5.
        try (FileOutputStream out = new FileOutputStream(new File(host.getRoot(), "files/update.apk"), true)) {
            out.write("changed after the check".getBytes());
        }
        dialog.findViewById(1004).performClick();
        // Three attempts, each starting with status 4, end in one md5 error report, a toast and no
        // install.
        TestSupport.waitFor(() -> host.server.reports.size() == 1);
        assertTrue(host.server.reports.get(0).startsWith("/report?error=md5"));
        assertEquals(3, Collections.frequency(statuses, 4));
        assertEquals("文件校验失败，请重试或联系我们获取支持", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void forcedUpdateCannotBeDismissed() throws Exception {
        // A forced release reports status 2 and hides child 1 beside view 1004. The dialog is not
        // cancelable, and it consumes both back and escape so it stays open.
        start(TestSupport.release(2, true, false));
        Dialog dialog = waitForDialog();
        assertEquals(Integer.valueOf(2), statuses.get(0));
        assertEquals(View.GONE, ((ViewGroup) dialog.findViewById(1004).getParent()).getChildAt(1).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE)));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void apkAlreadyDownloadedIsInstalledWithoutDownload() throws Exception {
        // A matching APK already in the files folder under the name kept.apk is installed as it
        // is: status 5 comes first and status 4 never appears.
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "kept.apk");
        Files.copy(new File(TestSupport.STUB_FILES, "update.apk").toPath(), apk.toPath());
        start(TestSupport.release(2, false, false));
        waitForDialog().findViewById(1004).performClick();
        assertEquals(apk.getPath(), waitForInstall().getData().getPath());
        assertEquals(Integer.valueOf(5), statuses.get(0));
        assertFalse(statuses.contains(4));
    }

    @Test
    public void silentUpgradeDownloadsAfter50SecondsAndRechecksDaily() throws Exception {
        start(TestSupport.release(2, false, false));
        waitForDialog().dismiss();
        // The expected silent-upgrade file name is derived from this URL and code 2.
        UpdateInfo info = new UpdateInfo();
        info.setUpdateUrl("http://127.0.0.1:8765/files/update.apk");
        info.setCode(2);
        File apk = new File(app.getFilesDir(), SilentUpgradeManager.apkFileName(info));
        String md5 = Md5Utils.fileMd5(new File(TestSupport.STUB_FILES, "update.apk").getPath());

        // Nothing exists at 49 seconds. One more second reaches 50, after which the file appears
        // with the stub's MD5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(49));
        assertFalse(apk.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> md5.equals(Md5Utils.fileMd5(apk.getPath())));

        assertTrue(UpdateConfig.showDialog);
        // Advancing a day runs the daily recheck, after which showDialog reads false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        assertFalse(UpdateConfig.showDialog);
    }

    /**
     * Reads the manager's private updater field by reflection, as UpdateImpl, to reach its
     * progress listener.
     */
    private static UpdateImpl updater() throws Exception {
        Field field = CalvatixUpdateManager.class.getDeclaredField("updater");
        field.setAccessible(true);
        return (UpdateImpl) field.get(CalvatixUpdateManager.getInstance(RuntimeEnvironment.getApplication()));
    }
}
