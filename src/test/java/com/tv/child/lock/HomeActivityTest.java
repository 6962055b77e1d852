package com.tv.child.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.prepareDevice();
        server = TestSupport.startServer(folder.getRoot(), TestSupport.release(1, false, false));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opensWithEntryPromptAndEmptyBoxes() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(activity.getString(R.string.unlock_prompt), activity.middlePrompt.getText().toString());
        assertEquals(View.VISIBLE, activity.passwordBox.getVisibility());
        assertEquals(View.INVISIBLE, activity.lockButtonContainer.getVisibility());
        assertTrue(BaseApplication.instance == activity.getApplication());
    }
}
