package jp.co.obranix.consumer.ifilter.ars3client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;

/** The exact-alarm page opens the system setting for this app and closes itself. */
@RunWith(RobolectricTestRunner.class)
public class ExactAlarmUnblockActivityTest {
    @After
    public void tearDown() {
        AppWatcher.getInstance().setPendingBlock(null);
    }

    @Test
    public void opensTheExactAlarmSettingAndFinishes() {
        Activity activity = Robolectric.buildActivity(ExactAlarmUnblockActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", next.getAction());
        assertEquals("package:jp.co.obranix.business.ifilter.gpr", next.getDataString());
        assertTrue(activity.isFinishing());
    }
}
