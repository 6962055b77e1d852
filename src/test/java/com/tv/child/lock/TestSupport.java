/*
 * Gives every test the same starting state and the helpers to drive it. Host, used as a JUnit
 * rule, clears the app's singletons by reflection and registers free space and an installer on the
 * Robolectric device. It then starts the stub UpdateServer on the app's port with copied stub
 * files and a release file, and stops it after the test. The other helpers type keys, advance the
 * paused main looper, find the overlay in the shadow window manager, store a lock in preferences,
 * and serve a download that is cut short.
 */
package com.tv.child.lock;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Predicate;
import java.util.function.BooleanSupplier;

import com.tv.child.lock.view.FloatLayer;

import server.UpdateServer;

/**
 * Shared by the tests: the stand-in server of stubs/ on the app's port, free space, an installer,
 * and fresh singletons for each test.
 */
public final class TestSupport {
    // Each test's host: a temporary folder, fresh singletons, a prepared device and the stub
    // server with a release of the app's own version
    public static final class Host extends TemporaryFolder {
        /**
         * Set in before and stopped in after; null until before runs.
         */
        public UpdateServer server;

        @Override
        protected void before() throws Throwable {
            // super.before() must create the temporary folder first, because startServer writes
            // into getRoot().
            super.before();
            // Singletons are cleared before anything builds the app, so no instance from an
            // earlier test carries over.
            resetSingletons();
            prepareDevice();
            server = startServer(getRoot(), release(1, false, false));
        }

        @Override
        protected void after() {
            // The server is stopped before the folder it serves is deleted.
            server.stop();
            super.after();
        }
    }

    /**
     * Made absolute when the class loads, so it resolves against the working directory at that
     * moment.
     */
    public static final File STUB_FILES = new File("stubs/files").getAbsoluteFile();

    // Starts the stub server on the port of the app's settings with a release of the given lines
    public static UpdateServer startServer(File folder, String release) throws IOException {
        File files = new File(folder, "files");
        files.mkdirs();
        for (String name : new String[]{"update.apk", "plugin.apk"}) {
            // Files.copy throws if the target already exists, so each call needs a fresh folder;
            // Host gives one per test.
            Files.copy(new File(STUB_FILES, name).toPath(), new File(files, name).toPath());
        }
        UpdateServer server = new UpdateServer(8765, writeRelease(folder, release), files);
        server.start();
        return server;
    }

    // The server reads the release file at each request
    public static File writeRelease(File folder, String release) throws IOException {
        // Any earlier release.properties in the folder is overwritten, so a test can change the
        // release while the server runs.
        File releaseFile = new File(folder, "release.properties");
        try (FileWriter out = new FileWriter(releaseFile)) {
            out.write(release);
        }
        return releaseFile;
    }

    // A file host that answers one request with 10 of the 1000 bytes it announces, then closes
    // (later requests are refused); gives the file's URL
    public static String truncatingHost() throws IOException {
        // Port 0 picks a free port, with a backlog of one. The server socket closes when the
        // thread's try block ends, so a second connection is refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket server = socket; Socket client = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                String line;
                do {
                    // Reads the request headers up to the blank line, so the client has finished
                    // sending before the answer goes out.
                    line = request.readLine();
                } while (line != null && !line.isEmpty());
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789".getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/part.apk";
    }

    public static String release(int code, boolean force, boolean notify) {
        // For example, release(1, false, false) gives version_name=1.1, version_code=1,
        // force=false and notify=false, followed by a fixed log line and apk=update.apk, one
        // key=value per line.
        return "version_name=1." + code + "\nversion_code=" + code + "\nforce=" + force
                + "\nnotify=" + notify + "\nlog=Faster unlock screen\napk=update.apk\n";
    }

    // Free space for the download folder, and an activity that takes the APK's VIEW intent
    public static void prepareDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same figure, 100000, is registered as block count, free blocks and available blocks
        // for the files dir only.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallActivity");
        // The activity is added only if missing, so calling prepareDevice again adds it once.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("application/vnd.android.package-archive");
        // The filter matches a VIEW intent with a file URI and the package-archive type; without
        // it, the install intent would resolve to no activity.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
    }

    public static void resetSingletons() throws Exception {
        String[] classes = {"com.tv.child.lock.manager.FloatLayerManager", "com.calvatix.update.CalvatixUpdateManager",
                "com.calvatix.update.silent.SilentUpgradeManager", "com.calvatix.update.screen.ScreenScaler",
                "com.calvatix.display.ViewScaler"};
        for (String name : classes) {
            // Each listed class must declare a static field named instance, or getDeclaredField
            // throws and the setup fails.
            java.lang.reflect.Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            // The first null is the receiver, which a static field does not need.
            field.set(null, null);
        }
    }

    // Runs the main looper until the condition holds, while background threads work
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second limit. The looper is idled once before the first check, so work that is
        // already posted counts.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The sleep gives background threads time to post results, and each idle runs what
            // they posted.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // The lock overlay in the window manager, or null
    public static FloatLayer overlay() {
        Application app = RuntimeEnvironment.getApplication();
        Object wm = app.getSystemService(WindowManager.class);
        // The shadow tracks views added through WindowManager.addView; the first FloatLayer found
        // is returned.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof FloatLayer) {
                return (FloatLayer) view;
            }
        }
        return null;
    }

    // Presses and releases each key, e.g. press(activity::dispatchKeyEvent, 19, 20)
    public static void press(Predicate<KeyEvent> target, int... codes) {
        for (int code : codes) {
            // The target's result is ignored; each key's DOWN is always sent before its UP.
            target.test(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            target.test(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    // Saves a password and turns the lock on, as a lock set before would
    public static void lock(String password) {
        // commit writes synchronously, so the app sees the lock at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("child_lock", 0).edit()
                .putString("screen_saver_password", password).putBoolean("is_setting_passwd", true).commit();
    }

    public static void idleFor(long millis) {
        // Moves the paused main looper's clock forward by millis and runs every task due by then;
        // idleFor(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Android refuses implicit service intents only from target 21 on (this app targets 19);
    // Robolectric's ContextImpl refuses them at every target
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ImplicitServices extends ShadowContextImpl {
        @Implementation
        @Override
        protected void validateServiceIntent(Intent service) {
            // Below target 21 the check is skipped, so starting the service with an action-only
            // intent goes through.
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
                super.validateServiceIntent(service);
            }
        }
    }
}
