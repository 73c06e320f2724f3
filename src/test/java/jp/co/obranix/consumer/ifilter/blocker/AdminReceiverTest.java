/*
 * Calls AdminReceiver.onReceive directly with the device-admin enabled and disabled broadcasts on
 * a licensed setup. It checks the device_admin_state preference, the app_disabled_3 flag and the
 * message returned for a disable request. It also checks that ResidentService is started after
 * each change.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.SettingsStore;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.service.ResidentService;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

/** Device admin turned on and off: the state is recorded and the resident service restarted. */
@RunWith(RobolectricTestRunner.class)
public class AdminReceiverTest {
    @After
    public void tearDown() {
        SettingsStore.commonStore.clear();
    }

    @Test
    public void enableAndDisableAreRecordedAndRestartTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWatcherTest.licensedDevice(app);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        AdminReceiver receiver = new AdminReceiver();

        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        assertEquals(2, prefs.getInt("device_admin_state", 0));
        // getNextStartedService removes the start it returns, so the check after disabling can
        // only pass on a second, new start.
        assertEquals(ResidentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        assertEquals(AppUtil.getStringWithAppName(R.string.dialog_message_disable_device_admin),
                receiver.onDisableRequested(app, new Intent()).toString());
        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        // State 2 after enabling, 1 after disabling; 0 is only the default passed to getInt for a
        // key that was never written.
        assertEquals(1, prefs.getInt("device_admin_state", 0));
        assertTrue(prefs.getBoolean("app_disabled_3", false));
        // Moves the main looper clock on by two seconds, so a restart posted with a delay after
        // the disable broadcast gets to run before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ResidentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
