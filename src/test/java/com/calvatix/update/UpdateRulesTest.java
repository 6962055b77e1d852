/*
 * Checks rules of the update parts that run without the activity. These are how JsonUpdateParser
 * fills UpdateInfo, how Md5Utils.fileMd5 formats a digest, and how SilentUpgradeManager names its
 * APK. They also cover the statuses DownloadTask reports for completed, cancelled, missing and
 * cut-off downloads. Downloads run synchronously on the test thread against the local stub server
 * and write into the app's files folder.
 */
package com.calvatix.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvatix.update.download.DownloadListener;
import com.calvatix.update.download.DownloadTask;
import com.calvatix.update.model.UpdateInfo;
import com.calvatix.update.parser.JsonUpdateParser;
import com.calvatix.update.silent.SilentUpgradeManager;
import com.calvatix.update.util.Md5Utils;
import com.tv.child.lock.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    /**
     * Host is assigned as a TemporaryFolder, so folder supplies fresh files for each test.
     */
    @Rule
    public TemporaryFolder folder = new TestSupport.Host();

    /**
     * The cast passes a null result through unchanged, which lets non-JSON input be checked as
     * null.
     */
    private static UpdateInfo parse(String json) {
        return (UpdateInfo) new JsonUpdateParser().parse(json);
    }

    @Test
    public void parserKeepsDefaultsForMissingAndWrongTypedFieldsAndRejectsNonJson() {
        // An empty object leaves every field at its Java default: code 0, a null name, and not
        // forced.
        UpdateInfo empty = parse("{}");
        assertEquals(0, empty.getVersionCode());
        assertNull(empty.getVersion());
        assertFalse(empty.isForceUpdate());

        // Wrongly typed values fall back to defaults: "two" leaves code 0 and "yes" leaves force
        // false. The correctly typed notify and need_md5 are taken, and an explicit null log stays
        // null.
        UpdateInfo mixed = parse("{\"version_name\":\"1.2\",\"code\":\"two\",\"force\":\"yes\",\"notify\":true,"
                + "\"need_md5\":true,\"hash_md5\":\"ab\",\"log\":null}");
        assertEquals("1.2", mixed.getVersion());
        assertEquals(0, mixed.getVersionCode());
        assertFalse(mixed.isForceUpdate());
        assertTrue(mixed.isAlwaysShow());
        assertTrue(mixed.hasMd5());
        assertNull(mixed.getMessage());

        // Text that is not JSON gives null rather than an empty record.
        assertNull(parse("<html>not found</html>"));
    }

    @Test
    public void fileMd5IsThirtyTwoHexDigitsOrNullForAMissingFile() throws Exception {
        File file = folder.newFile();
        // "abc" is a known digest; a content whose digest starts with a zero byte keeps its zeros
        Files.write(file.toPath(), "abc".getBytes());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.fileMd5(file.getPath()));
        // Tries "0", "1", "2" and so on until a digest's first byte is zero; about one input in
        // 256 qualifies.
        for (int i = 0; ; i++) {
            byte[] content = String.valueOf(i).getBytes();
            if (MessageDigest.getInstance("MD5").digest(content)[0] == 0) {
                Files.write(file.toPath(), content);
                break;
            }
        }
        // A leading zero byte must print as "00" and the result stays 32 hex digits, so number
        // formatting drops no zeros.
        assertTrue(Md5Utils.fileMd5(file.getPath()).startsWith("00"));
        assertEquals(32, Md5Utils.fileMd5(file.getPath()).length());
        // A missing file gives null rather than an exception.
        assertNull(Md5Utils.fileMd5(new File(folder.getRoot(), "missing").getPath()));
    }

    @Test
    public void apkFileNameIsTheMd5OfUrlCodeAndKey() throws Exception {
        // A null info gives a null name.
        assertNull(SilentUpgradeManager.apkFileName(null));
        UpdateInfo info = new UpdateInfo();
        info.setUpdateUrl("http://127.0.0.1:8765/files/update.apk");
        info.setCode(2);
        // The expected name is the MD5 of URL, code and the text upgrade joined with no separator,
        // so the input here ends in update.apk2upgrade. BigInteger with signum 1 and %032x keep
        // leading zeros.
        byte[] digest = MessageDigest.getInstance("MD5").digest("http://127.0.0.1:8765/files/update.apk2upgrade".getBytes());
        assertEquals(String.format("%032x", new BigInteger(1, digest)) + ".apk", SilentUpgradeManager.apkFileName(info));
        String name = SilentUpgradeManager.apkFileName(info);
        info.setCode(3);
        // Changing only the code to 3 changes the name, so each version gets its own file.
        assertNotEquals(name, SilentUpgradeManager.apkFileName(info));
    }

    // Runs the task into the app's folder, cancelling it at its first bytes if asked; gives the
    // statuses reported
    private static List<Integer> download(DownloadTask task, String url, String name, boolean cancel) {
        // run executes on the calling thread, so the list is complete when it returns.
        List<Integer> statuses = new ArrayList<>();
        task.configure(url, RuntimeEnvironment.getApplication().getFilesDir().getPath(), name, new DownloadListener() {
            public void onProgress(int total, int progress) {
                if (cancel) {
                    task.cancel();
                }
            }

            public void onStatusChanged(int status) {
                statuses.add(status);
            }
        });
        task.run();
        return statuses;
    }

    @Test
    public void downloadTaskRunsAgainAfterACancelAndReportsFailuresLeavingNoPart() throws Exception {
        String url = "http://127.0.0.1:8765/files/update.apk";
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "update.apk");
        DownloadTask task = new DownloadTask();
        // The cancelled first run leaves no apk. The same task then runs again in full, reporting
        // 1 then 2, and the file matches the stub's MD5.
        download(task, url, "update.apk", true);
        assertFalse(apk.exists());
        assertEquals(Arrays.asList(1, 2), download(task, url, "update.apk", false));
        assertEquals(Md5Utils.fileMd5(new File(TestSupport.STUB_FILES, "update.apk").getPath()), Md5Utils.fileMd5(apk.getPath()));
        // with no name, the URL's name in the folder
        apk.delete();
        assertEquals(Arrays.asList(1, 2), download(new DownloadTask(), url, null, false));
        assertTrue(apk.exists());

        // A missing file reports only -5, with no 1 before it.
        assertEquals(Arrays.asList(-5), download(new DownloadTask(), "http://127.0.0.1:8765/files/missing.apk", null, false));
        String cut = TestSupport.truncatingHost();
        // A response cut short reports 1 then -5 and leaves no part.apk behind. A second attempt
        // on the same host reports only -5.
        assertEquals(Arrays.asList(1, -5), download(new DownloadTask(), cut, null, false));
        assertFalse(new File(apk.getParent(), "part.apk").exists());
        assertEquals(Arrays.asList(-5), download(new DownloadTask(), cut, null, false));
    }
}
