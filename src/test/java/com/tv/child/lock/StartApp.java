/*
 * Runs the app once as it would start on a device and prints what it shows, asserting nothing
 * beyond a timed-out wait. It waits until two dialogs have been shown, then prints the visible
 * texts of the activity and of each dialog. The server is stopped in finally, so a timeout still
 * frees the port.
 */
package com.tv.child.lock;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import server.UpdateServer;

/**
 * The app's start in its host here (README): the stub server of stubs/ with stubs/release.properties,
 * then Robolectric creates BaseApplication and HomeActivity as Android would; prints what shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Unlike the tests, this run uses no Host rule, so the release comes from the stubs file
        // and files are served straight from stubs/files.
        UpdateServer server = new UpdateServer(8765, new File("stubs/release.properties"), TestSupport.STUB_FILES);
        server.start();
        try {
            TestSupport.prepareDevice();
            HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
            TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
            System.out.println("HomeActivity:" + texts(activity.getWindow().getDecorView()));
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                System.out.println("Dialog:" + texts(dialog.getWindow().getDecorView()));
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first walk that adds " [text]" for each visible TextView. A view that is not VISIBLE
     * hides its whole subtree, e.g. an INVISIBLE container adds nothing even when its children are
     * visible.
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        String texts = view instanceof TextView ? " [" + ((TextView) view).getText() + "]" : "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts += texts(((ViewGroup) view).getChildAt(i));
            }
        }
        return texts;
    }
}
