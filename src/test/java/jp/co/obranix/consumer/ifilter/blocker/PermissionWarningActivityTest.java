package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.device.SettingsStore;
import jp.co.obranix.business.ifilter.gpr.R;

/** The watcher's warning for an app with risky permissions lists one row per flagged group. */
@RunWith(RobolectricTestRunner.class)
public class PermissionWarningActivityTest {
    @After
    public void tearDown() {
        SettingsStore.commonStore.clear();
    }

    @Test
    public void listsFlaggedGroupsAndUnagreedConfirmQueuesAPendingBlock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWatcherTest.licensedDevice(app);
        long flags = 0x1L | 0x10L | (1L << 8) | (1L << 10) | (1L << 23);
        Intent intent = new Intent(app, PermissionWarningActivity.class).putExtra("appId", "com.example.game")
                .putExtra("name", "Game").putExtra("flag", flags).putExtra("blackActivity", new String[]{"Sub"});
        PermissionWarningActivity screen = Robolectric.buildActivity(PermissionWarningActivity.class, intent).setup().get();

        LinearLayout rows = screen.findViewById(R.id.container);
        assertEquals(3, rows.getChildCount());
        String[] calls = app.getResources().getStringArray(R.array.permission_warning_use_call_sms_strings);
        assertEquals("\u25cf" + calls[0] + " \u25cf" + calls[2] + " ",
                ((TextView) rows.getChildAt(0).findViewById(R.id.body)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.uninstall_button).getVisibility());
        assertTrue(((TextView) screen.findViewById(R.id.warning_detail)).getText().toString().contains("Game"));

        screen.findViewById(R.id.confirm_button).performClick();
        assertNotNull(ReflectionHelpers.getField(AppWatcher.getInstance(), "pendingBlock"));
        assertTrue(screen.isFinishing());
    }
}
