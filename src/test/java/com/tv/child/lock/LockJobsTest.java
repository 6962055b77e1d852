/*
 * Drives the lock flow through key presses and clicks: setting a four-key password on
 * HomeActivity, locking, the FloatLayer overlay in the window manager, unlocking it with the saved
 * or the default keys, the error shake and box reset, and the boot and screen broadcasts that
 * bring the overlay back. Keys go through TestSupport.press, and timed steps go through idleFor on
 * the paused main looper. State is read back from the child_lock preferences and from the shadow
 * Application's started services. The ImplicitServices shadow lets the service be started by its
 * action alone.
 */
package com.tv.child.lock;

import static com.tv.child.lock.TestSupport.idleFor;
import static com.tv.child.lock.TestSupport.lock;
import static com.tv.child.lock.TestSupport.overlay;
import static com.tv.child.lock.TestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.tv.child.lock.manager.FloatLayerManager;
import com.tv.child.lock.manager.LockPrefs;
import com.tv.child.lock.service.BgService;
import com.tv.child.lock.view.FloatLayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ImplicitServices.class)
public class LockJobsTest {
    /**
     * The action that the started-service intent must carry; the service is reached by this action
     * with no component.
     */
    static final String SERVICE = "com.tv.child.lock.BgService";
    @Rule
    public TestSupport.Host host = new TestSupport.Host();
    private final Application app = RuntimeEnvironment.getApplication();

    private static HomeActivity start() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    // Sets 19,19,19,19 and locks
    private static HomeActivity lockNow() {
        HomeActivity activity = start();
        press(activity::dispatchKeyEvent, 19, 19, 19, 19);
        // The confirm button only shows once four keys have set the password, so the presses must
        // come first.
        activity.findViewById(R.id.lock_confirm_btn).performClick();
        return activity;
    }

    private SharedPreferences prefs() {
        // The same preferences file that TestSupport.lock writes; mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences("child_lock", 0);
    }

    // Boxes holding a key on the overlay
    static int filled(ViewGroup layer) {
        int count = 0;
        for (int i = 0; i < layer.getChildCount(); i++) {
            Object tag = layer.getChildAt(i).getTag();
            // A box counts as filled when its tag is an Integer of zero or more; untagged views
            // and negative tags, e.g. -1, count as empty.
            count += tag instanceof Integer && (Integer) tag >= 0 ? 1 : 0;
        }
        return count;
    }

    /**
     * Returns the first child of the given type; when animated is set, the child must also have an
     * animation attached. Returns null when nothing matches. Tests use it to find the hint text
     * and the shaken view on the overlay.
     */
    static View child(ViewGroup layer, Class<?> type, boolean animated) {
        for (int i = 0; i < layer.getChildCount(); i++) {
            View view = layer.getChildAt(i);
            if (type.isInstance(view) && (!animated || view.getAnimation() != null)) {
                return view;
            }
        }
        return null;
    }

    static int drawable(View view) {
        // The resource id the background drawable was inflated from, read through its Robolectric
        // shadow, so a box's state can be compared with R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static void assertEmptyBoxes(HomeActivity activity) {
        for (int id : new int[]{R.id.key_box1, R.id.key_box2, R.id.key_box3, R.id.key_box4}) {
            assertEquals(R.drawable.password_box, drawable(activity.findViewById(id)));
        }
    }

    @Test
    public void fourKeysSetThePassword() {
        HomeActivity activity = start();
        press(activity::dispatchKeyEvent, 19, 20, 21);
        // After three keys nothing is stored yet; the fourth completes the sequence, which is
        // saved as comma-joined key codes.
        assertNull(prefs().getString("screen_saver_password", null));
        press(activity::dispatchKeyEvent, 22);
        assertEquals("19,20,21,22", prefs().getString("screen_saver_password", null));
        assertEquals(View.VISIBLE, activity.lockButtonContainer.getVisibility());
        assertEquals(View.VISIBLE, activity.bottomPrompt.getVisibility());
    }

    @Test
    public void lockNowShowsOverlayAndStartsService() {
        lockNow();
        assertNotNull(overlay());
        // This is the same is_setting_passwd flag that TestSupport.lock sets to true.
        assertTrue(LockPrefs.getBoolean(app, "is_setting_passwd"));
        // getNextStartedService removes the intent it returns, so a later call in the same test
        // would see the next one.
        assertEquals(SERVICE, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void savedOrDefaultKeysRemoveOverlay() {
        HomeActivity activity = lockNow();
        FloatLayer layer = overlay();
        // 22,22,21,20 is the default sequence that checkDefaultPassword accepts, even though the
        // saved password differs.
        press(layer::dispatchKeyEvent, 22, 22, 21, 20);
        idleFor(199);
        assertNotNull(overlay());
        // The overlay is still there at 199 ms and gone at 200 ms, so removal waits exactly 200 ms
        // of main-looper time.
        idleFor(1);
        assertNull(overlay());
        // Unlocking also finishes the HomeActivity that locked the screen.
        assertTrue(activity.isFinishing());
        FloatLayerManager.getInstance(app).show();
        // The saved keys remove a reshown overlay after the same 200 ms.
        press(layer::dispatchKeyEvent, 19, 19, 19, 19);
        idleFor(200);
        assertNull(overlay());
    }

    @Test
    public void wrongKeysOnOverlayShowErrorAndClearBoxes() {
        lockNow();
        FloatLayer layer = overlay();
        // The overlay consumes BACK, so BACK cannot dismiss it.
        assertTrue(layer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        press(layer::dispatchKeyEvent, 20, 20, 20, 20);
        TextView hint = (TextView) child(layer, TextView.class, false);
        assertEquals(app.getString(R.string.input_password_error), hint.getText().toString());
        // The shaken view is the first child with an animation attached, and that animation must
        // be a RotateAnimation.
        assertTrue(child(layer, View.class, true).getAnimation() instanceof RotateAnimation);
        // Right after the wrong fourth key, all four boxes still hold keys; 400 ms later they are
        // cleared while the overlay stays up.
        assertEquals(4, filled(layer));
        idleFor(400);
        assertEquals(0, filled(layer));
        assertNotNull(overlay());
    }

    @Test
    public void cancelReturnsToEntry() {
        HomeActivity activity = start();
        press(activity::dispatchKeyEvent, 19, 19, 19, 19);
        // Cancel must undo the whole setup: no lock flag, no service start, and the next four keys
        // replace the stored password.
        activity.findViewById(R.id.lock_cancel_btn).performClick();
        assertEquals(activity.getString(R.string.unlock_prompt), activity.middlePrompt.getText().toString());
        assertEquals(View.VISIBLE, activity.passwordBox.getVisibility());
        assertEquals(View.INVISIBLE, activity.lockButtonContainer.getVisibility());
        assertEmptyBoxes(activity);
        assertFalse(LockPrefs.getBoolean(app, "is_setting_passwd"));
        assertNull(shadowOf(app).getNextStartedService());
        press(activity::dispatchKeyEvent, 20, 20, 20, 20);
        assertEquals("20,20,20,20", prefs().getString("screen_saver_password", null));
    }

    @Test
    public void lockOnAtStartTakesOnlyTheRightKeys() {
        // With a saved password and the lock flag on at start, HomeActivity checks keys against
        // that password instead of setting a new one.
        lock("19,20,21,22");
        HomeActivity activity = start();
        press(activity::dispatchKeyEvent, 22, 22, 22, 22);
        assertEquals(app.getString(R.string.input_password_error), activity.middlePrompt.getText().toString());
        idleFor(400);
        // After 400 ms the indicator shows the error drawable and the boxes are empty again.
        assertEquals(R.drawable.float_input_error, drawable(activity.stateIndicator));
        assertEmptyBoxes(activity);
        press(activity::dispatchKeyEvent, 19, 20, 21, 22);
        // The right keys turn the lock flag off even before the confirm button is clicked.
        assertFalse(LockPrefs.getBoolean(app, "is_setting_passwd"));
        View ok = activity.findViewById(R.id.unlock_confirm_btn);
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bootShowsOverlayOnlyWhenLocked() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // idleFor(0) runs the work the broadcast posted without moving the clock; with nothing
        // locked, boot shows nothing.
        idleFor(0);
        assertNull(overlay());
        lock("19,19,19,19");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idleFor(0);
        assertNotNull(overlay());
        assertEquals(SERVICE, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void screenOnShowsOverlayWhenLocked() {
        // The screen broadcasts are sent while BgService exists, as they would be while it runs.
        Robolectric.buildService(BgService.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idleFor(0);
        assertNull(overlay());
        lock("19,19,19,19");
        for (String action : new String[]{Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT}) {
            app.sendBroadcast(new Intent(action));
            idleFor(0);
            assertNotNull(action, overlay());
            // Hiding the overlay between actions makes each pass prove that its own broadcast
            // brought it back.
            FloatLayerManager.getInstance(app).hide();
        }
    }
}
