package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.blocker.AdminReceiver;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.blocker.ForceAddDeviceAdminActivity;
import jp.co.obranix.consumer.ifilter.service.AccessibilityBlockService;
import jp.co.obranix.consumer.ifilter.util.PermissionHelper;

/** Activation opens the first settings; each missing item has its button, and the screen ends once none is left. */
@RunWith(RobolectricTestRunner.class)
public class FirstSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(AppWatcher.class, "instance", null); // this test's context
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(AccessibilityBlockService.class, "connected", false);
    }

    @Test
    public void activationOpensFirstSettingsWhichEndOnceTheLastItemIsSet() {
        shadowOf(app).grantPermissions(PermissionHelper.getMissingPermissions(false));
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent("ACRION_INTENT_ACTIVATE")).setup().get();
        Intent first = shadowOf(browser).getNextStartedActivity();
        assertEquals(FirstSettingsActivity.class.getName(), first.getComponent().getClassName());
        ActivityController<FirstSettingsActivity> controller = Robolectric.buildActivity(FirstSettingsActivity.class, first).setup();
        FirstSettingsActivity screen = controller.get();
        assertFalse(screen.findViewById(R.id.btn_permission).isEnabled());
        assertTrue(screen.findViewById(R.id.btn_accessibility).isEnabled());
        screen.findViewById(R.id.btn_device_admin).performClick();
        assertEquals(ForceAddDeviceAdminActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(screen.isFinishing());

        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        ReflectionHelpers.setStaticField(AccessibilityBlockService.class, "connected", true);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("done_first_settings", false));
        assertEquals(BrowserActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** Closed while the user is away at a setting, the screen is not brought back when that setting changes. */
    @Test
    public void aClosedScreenIsNotReopenedWhenASettingChanges() throws Exception {
        shadowOf(app).grantPermissions(PermissionHelper.getMissingPermissions(false));
        ActivityController<FirstSettingsActivity> controller = Robolectric.buildActivity(FirstSettingsActivity.class).setup();
        controller.pause().stop().destroy();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        Thread.sleep(1200);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
