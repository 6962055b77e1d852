/*
 * Checks the first screen HomeActivity shows under Robolectric: the unlock prompt, the visible
 * password boxes and the hidden lock buttons. The Host rule gives each run a fresh folder, device
 * and stub server.
 */
package com.tv.child.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule
    public TestSupport.Host host = new TestSupport.Host();

    @Test
    public void opensWithEntryPromptAndEmptyBoxes() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(activity.getString(R.string.unlock_prompt), activity.middlePrompt.getText().toString());
        assertEquals(View.VISIBLE, activity.passwordBox.getVisibility());
        assertEquals(View.INVISIBLE, activity.lockButtonContainer.getVisibility());
        // Identity check: BaseApplication.instance must be the very Application object that
        // Robolectric built for this activity.
        assertTrue(BaseApplication.instance == activity.getApplication());
    }
}
