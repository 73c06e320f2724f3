/*
 * Each day string holds 96 quarter-hour slot flags, keyed by day of week. The test turns on only
 * 10:15–10:30 today and sets the server clock to 10:12. At that time the blocker is expected to
 * allow and to post a notice three minutes ahead, and five minutes later it is expected to block.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.AppState;
import app.device.FilterSettings;
import app.device.SettingsStore;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.ServerClock;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

/** The weekday schedule of 96 quarter-hour slots and its notice five minutes ahead. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleBlockerTest {
    @After
    public void tearDown() {
        SettingsStore.filterStore.clear();
        // activeFlag is a static, and it is put back to true for the tests that follow.
        AppState.activeFlag = true;
    }

    /** Sets the server clock once its first sync has run. */
    static void setClock(long time) throws Exception {
        // The first call starts the clock's sync. The loop then waits up to 200 × 50 ms, ten
        // seconds, for lastSyncTime to become non-zero before overwriting both fields.
        ServerClock.getCurrentTime();
        Field sync = ServerClock.class.getDeclaredField("lastSyncTime"), base = ServerClock.class.getDeclaredField("baseTime");
        sync.setAccessible(true);
        base.setAccessible(true);
        for (int i = 0; i < 200 && sync.getLong(null) == 0; i++) Thread.sleep(50);
        base.setLong(null, time);
        sync.setLong(null, time);
    }

    @Test
    public void scheduledSlotBlocksAndTheNoticeComesFiveMinutesBefore() throws Exception {
        // The time is today's Japan-time date at 10:12.
        Calendar at = AppUtil.getJapanCalendar(System.currentTimeMillis());
        at.set(Calendar.HOUR_OF_DAY, 10);
        at.set(Calendar.MINUTE, 12);
        char[] day = new char[96];
        Arrays.fill(day, '0');
        // Slot 41 starts at 41 × 15 = 615 minutes, which is 10:15.
        day[41] = '1'; // 10:15-10:30
        SettingsStore.filterStore.putInt(FilterSettings.setTime, 2);
        SettingsStore.filterStore.putInt(FilterSettings.notifyTimeLimit, 1);
        // DAY_OF_WEEK runs from 1 on Sunday, so subtracting 1 gives the 0-based day key.
        SettingsStore.filterStore.putString(FilterSettings.strTimePrefix + (at.get(Calendar.DAY_OF_WEEK) - 1), new String(day));
        setClock(at.getTimeInMillis());
        ScheduleBlocker schedule = new ScheduleBlocker();

        // At 10:12 the slot has not begun, so nothing is blocked, and the notice title carries 3,
        // the minutes from 10:12 to 10:15.
        assertFalse(schedule.isBlocked(500, "com.example.game"));
        Notification notice = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(AppUtil.getFormattedStringWithAppName(R.string.notification_message_title_prohibit_time_device_lock, 3),
                notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Five minutes later the clock reads 10:17, inside the 10:15–10:30 slot.
        setClock(at.getTimeInMillis() + 5 * 60000);
        assertTrue(schedule.isBlocked(60000, "com.example.game"));
    }
}
