/*
 * The test switches on a schedule restriction covering every slot of every day and lists two
 * allowed numbers. It then broadcasts a ringing phone state and counts the notifications
 * NotificationManager holds afterwards. An allowed caller leaves none, and any other caller leaves
 * one titled with the device-lock string.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.FilterSettings;
import app.device.SettingsStore;
import jp.co.obranix.business.ifilter.gpr.R;

/** Calls during the schedule restriction: only allowed numbers ring through. */
@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {
    @After
    public void tearDown() {
        // Both stores are static, so without clearing them the restriction and the allowed list
        // would carry over into later tests.
        SettingsStore.commonStore.clear();
        SettingsStore.filterStore.clear();
    }

    private void ring(Application app, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // The broadcast is delivered on the main looper, so it has to be idled before the receiver
        // has run and posted anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void incomingCallOutsideTheAllowedListIsEndedDuringTheRestriction() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWatcherTest.licensedDevice(app);
        // setTime takes 2 here, the same value ScheduleBlockerTest uses with its slot strings.
        SettingsStore.filterStore.putInt(FilterSettings.setTime, 2);
        // Each day, keys 0 through 6, gets 96 '1' characters, one per quarter-hour slot (96 × 15
        // min = 24 h), so the restriction holds whatever time the test runs.
        for (int day = 0; day < 7; day++) SettingsStore.filterStore.putString(FilterSettings.strTimePrefix + day, "1".repeat(96));
        // The allowed numbers are stored as one comma-and-space separated string in local format.
        SettingsStore.filterStore.putString(FilterSettings.filterSetPrefix + "allowed_numbers", "0312345678, 0120000000");
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_PHONE_STATE);
        // The shadow telephony reports a ringing call, matching the state carried by the
        // broadcasts below.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        // The test expects +81312345678 (+81 standing in for the leading 0) to count as the listed
        // 0312345678, so no notification is posted.
        ring(app, "+81312345678");
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // An unlisted mobile number is expected to produce exactly one notification titled with
        // device_lock.
        ring(app, "09011112222");
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.device_lock), posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
