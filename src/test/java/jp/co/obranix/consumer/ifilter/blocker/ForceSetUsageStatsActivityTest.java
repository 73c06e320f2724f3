package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.SettingsStore;

/** The first-settings refresh of the usage-access monitor opens its Force screen, whose button opens usage access. */
@RunWith(RobolectricTestRunner.class)
public class ForceSetUsageStatsActivityTest {
    @After
    public void tearDown() {
        SettingsStore.commonStore.clear();
    }

    @Test
    public void screenMonitorPromptLeadsToUsageAccessSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWatcherTest.licensedDevice(app);
        AppWatcher.getInstance().refreshScreenMonitor();
        Intent force = shadowOf(app).getNextStartedActivity();
        assertEquals(ForceSetUsageStatsActivity.class.getName(), force.getComponent().getClassName());

        ForceSetUsageStatsActivity screen = Robolectric.buildActivity(ForceSetUsageStatsActivity.class, force).setup().get();
        screen.findViewById(jp.co.obranix.business.ifilter.gpr.R.id.btn_force).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
