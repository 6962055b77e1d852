/*
 * Checks the rules beneath the UI. These are how LockPrefs parses and compares the saved and
 * default key sequences, and which keys the overlay takes while its error animation runs. They
 * also cover the status codes FileDownloader reports for each download outcome against the stub
 * server and a truncating host. Downloads run on the test thread through run(), so every status
 * has been collected by the time download returns.
 */
package com.tv.child.lock;

import static com.tv.child.lock.LockJobsTest.child;
import static com.tv.child.lock.LockJobsTest.filled;
import static com.tv.child.lock.TestSupport.idleFor;
import static com.tv.child.lock.TestSupport.overlay;
import static com.tv.child.lock.TestSupport.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;

import com.tv.child.lock.manager.FloatLayerManager;
import com.tv.child.lock.manager.LockPrefs;
import com.tv.child.lock.view.FloatLayer;
import com.tv.plugin.download.DownloadListener;
import com.tv.plugin.download.FileDownloader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockRulesTest {
    @Rule
    public TestSupport.Host host = new TestSupport.Host();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void passwordChecks() {
        int[] keys = {19, 20, 21, 22};
        SharedPreferences prefs = app.getSharedPreferences("child_lock", 0);
        // With no saved password, the sequence is null and every check fails.
        assertNull(LockPrefs.getPasswordSequence(app));
        assertFalse(LockPrefs.checkPassword(app, keys));
        prefs.edit().putString("screen_saver_password", "19,20,21,22").commit();
        assertArrayEquals(keys, LockPrefs.getPasswordSequence(app));
        assertTrue(LockPrefs.checkPassword(app, keys));
        // A match needs the same length and the same codes in order; a null context or null keys
        // gives false rather than an exception.
        assertFalse(LockPrefs.checkPassword(app, new int[]{19, 20, 21, 19}));
        assertFalse(LockPrefs.checkPassword(null, keys));
        assertFalse(LockPrefs.checkPassword(app, null));
        assertFalse(LockPrefs.checkPassword(app, new int[]{19, 20, 21}));
        prefs.edit().putString("screen_saver_password", "19,20,21").commit();
        // A saved three-key sequence does not match a four-key input.
        assertFalse(LockPrefs.checkPassword(app, new int[]{19, 20, 21, 22}));

        // The default sequence is accepted even while a different password is saved, but only as
        // exactly 22,22,21,20.
        assertTrue(LockPrefs.checkDefaultPassword(app, new int[]{22, 22, 21, 20}));
        assertFalse(LockPrefs.checkDefaultPassword(app, new int[]{22, 22, 21, 21}));
        assertFalse(LockPrefs.checkDefaultPassword(null, new int[]{22, 22, 21, 20}));
        assertFalse(LockPrefs.checkDefaultPassword(app, null));
        assertFalse(LockPrefs.checkDefaultPassword(app, new int[]{22, 22, 21}));
    }

    @Test
    public void overlayTakesOnlyDpadKeysWhenOpen() {
        TestSupport.lock("19,19,19,19");
        FloatLayerManager.getInstance(app).show();
        FloatLayer layer = overlay();
        KeyEvent enter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        // While no error is shown, ENTER is not consumed, and a key release without its press
        // fills no box.
        assertFalse(layer.dispatchKeyEvent(enter));
        layer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 19));
        assertEquals(0, filled(layer));

        press(layer::dispatchKeyEvent, 20, 20, 20, 20);
        // The error animation is captured so it can be compared after the next presses.
        Animation error = child(layer, View.class, true).getAnimation();
        assertTrue(layer.dispatchKeyEvent(enter));
        press(layer::dispatchKeyEvent, 19, 19, 19, 19);
        // During the error, ENTER is consumed and keys are ignored: the same Animation object is
        // still attached after four more presses.
        assertSame(error, child(layer, View.class, true).getAnimation());
        idleFor(400);
        // Once the 400 ms error pass ends, ENTER passes through again and the saved keys unlock
        // after 200 ms.
        assertFalse(layer.dispatchKeyEvent(enter));
        press(layer::dispatchKeyEvent, 19, 19, 19, 19);
        idleFor(200);
        assertNull(overlay());
    }

    // Downloads a file of the stub server into dir, giving the statuses reported
    private List<Integer> download(String name, File dir, String md5) {
        return download("http://127.0.0.1:8765/files/" + name, dir, name, md5);
    }

    private List<Integer> download(String url, File dir, String name, String md5) {
        // configure and then run on the calling thread; statuses keeps every onStatus code in
        // order, while progress and verification callbacks are ignored.
        List<Integer> statuses = new ArrayList<>();
        FileDownloader downloader = new FileDownloader();
        downloader.configure(url, dir.getPath(), name, md5, new DownloadListener() {
            public void onProgress(int total, int downloadSize) {
            }

            public void onStatus(int status, String downloadUrl) {
                statuses.add(status);
            }

            public void onVerified(boolean pass) {
            }
        });
        downloader.run();
        return statuses;
    }

    @Test
    public void downloaderStatuses() throws Exception {
        // host.getRoot()/files is the folder the stub server serves, so files written here can be
        // downloaded by name.
        File files = new File(host.getRoot(), "files");
        Files.write(new File(files, "empty.apk").toPath(), new byte[0]);
        Files.write(new File(files, "zero.apk").toPath(), "zero29".getBytes("UTF-8"));
        File dir = app.getFilesDir();
        // The plugin's expected MD5 is read from the app's resources.
        String md5 = app.getString(R.string.plugin_md5);

        // An altered checksum reports 1 then -5, and the downloaded file is deleted.
        assertEquals(Arrays.asList(1, -5), download("plugin.apk", dir, md5.replace('b', 'c')));
        assertFalse(new File(dir, "plugin.apk").exists());
        // The correct checksum reports 1 then 2 and keeps the file.
        assertEquals(Arrays.asList(1, 2), download("plugin.apk", dir, md5));
        // plugin.apk is already in place from the line before, so the same download reports only
        // -1.
        assertEquals(Arrays.asList(-1), download("plugin.apk", dir, md5));
        // A new folder has no free space registered with ShadowStatFs (prepareDevice registers
        // only the files dir), which gives -2.
        assertEquals(Arrays.asList(-2), download("plugin.apk", host.newFolder("full"), md5));
        // An empty file reports -3, with no checksum given.
        assertEquals(Arrays.asList(-3), download("empty.apk", dir, null));
        // md5 0d7d35e1cf3ab4b13da4ca22cb0c1736: a leading zero
        assertEquals(Arrays.asList(1, 2), download("zero.apk", dir, "0d7d35e1cf3ab4b13da4ca22cb0c1736"));

        // failures are reported and leave no part: a missing file, a cut answer, a refused connection
        assertEquals(Arrays.asList(-6), download("missing.apk", dir, null));
        String cut = TestSupport.truncatingHost();
        // The cut answer reports 1 and then -6 and leaves no part.apk; the host serves only one
        // request, so the retry is refused and reports -6 alone.
        assertEquals(Arrays.asList(1, -6), download(cut, dir, "part.apk", null));
        assertFalse(new File(dir, "part.apk").exists());
        assertEquals(Arrays.asList(-6), download(cut, dir, "part.apk", null));
        // with no name, the URL's name in the folder
        new File(dir, "plugin.apk").delete();
        // The earlier copy was deleted just before; otherwise this would report -1.
        assertEquals(Arrays.asList(1, 2), download("http://127.0.0.1:8765/files/plugin.apk", dir, null, md5));
        assertTrue(new File(dir, "plugin.apk").exists());
    }
}
