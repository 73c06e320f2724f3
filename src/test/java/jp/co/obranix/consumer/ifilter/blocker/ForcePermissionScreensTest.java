package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import app.device.SettingsStore;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.ExactAlarmUnblockActivity;
import jp.co.obranix.consumer.ifilter.browser.FirstSettingsActivity;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

/** The "Force..." screens the monitors and the first settings open, and what their buttons do. */
@RunWith(RobolectricTestRunner.class)
public class ForcePermissionScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppWatcherTest.licensedDevice(app);
    }

    @After
    public void tearDown() {
        SettingsStore.commonStore.clear();
    }

    private <T extends Activity> T open(Intent started, Class<T> screen) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private Intent firstSettingsButton(int button) {
        FirstSettingsActivity first = Robolectric.buildActivity(FirstSettingsActivity.class).setup().get();
        assertTrue(first.findViewById(button).isEnabled());
        first.findViewById(button).performClick();
        return shadowOf(first).getNextStartedActivity();
    }

    private String notice() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1005).tickerText.toString();
    }

    @Test
    public void accessibilityScreenNeedsTheAgreementBeforeOpeningSettingsAndCancelCloses() {
        AppWatcher.getInstance().refreshBgMonitor();
        ForceAddAccessibilityActivity screen = open(shadowOf(app).getNextStartedActivity(), ForceAddAccessibilityActivity.class);
        assertFalse(screen.findViewById(R.id.btn_force).isEnabled());
        screen.findViewById(R.id.agreed_checkbox).performClick();
        screen.findViewById(R.id.btn_force).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        assertEquals(AppUtil.getStringWithAppName(R.string.accessibility_notify), notice());
        screen.findViewById(R.id.btn_cancel).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void overlayMonitorPromptLeadsToThisPackagesOverlaySettings() {
        AppWatcher.getInstance().refreshPowerMonitor();
        ForceSetSystemAlertActivity screen = open(shadowOf(app).getNextStartedActivity(), ForceSetSystemAlertActivity.class);
        screen.findViewById(R.id.btn_force).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals(AppUtil.getStringWithAppName(R.string.system_alert_notify), notice());
    }

    @Test
    public void exactAlarmScreenOpensTheUnblockScreenAndStaysOpen() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ForceExactAlarmActivity screen = open(firstSettingsButton(R.id.btn_exact_alarm), ForceExactAlarmActivity.class);
        screen.findViewById(R.id.btn_force).performClick();
        assertEquals(ExactAlarmUnblockActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void deviceAdminScreenAsksForAdminReceiverAndClosesOnlyWhenGranted() {
        ForceAddDeviceAdminActivity screen = open(firstSettingsButton(R.id.btn_device_admin), ForceAddDeviceAdminActivity.class);
        screen.findViewById(R.id.btn_force).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(new ComponentName(app, AdminReceiver.class), request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(screen.isFinishing());
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
    }
}
