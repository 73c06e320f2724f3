package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.SettingsStore;
import jp.co.obranix.business.ifilter.gpr.R;

/** The block notice the watcher shows on other displays: its message, no button, Back goes home. */
@RunWith(RobolectricTestRunner.class)
public class SimpleBlockActivityTest {
    @After
    public void tearDown() {
        SettingsStore.commonStore.clear();
    }

    @Test
    public void showsTheMessageAndBackGoesHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWatcherTest.licensedDevice(app);
        Intent intent = new Intent(app, SimpleBlockActivity.class).putExtra("extra_go_home", true)
                .putExtra("extra_message", app.getString(R.string.block_secondary_display)).putExtra("extra_use_button", false);
        SimpleBlockActivity screen = Robolectric.buildActivity(SimpleBlockActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.block_secondary_display),
                ((TextView) screen.findViewById(R.id.fukidashi_frame_manage_space)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.back).getVisibility());

        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
