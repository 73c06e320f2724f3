package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.SettingsStore;

/** The watcher knows the launcher and sends the person home to it. */
@RunWith(RobolectricTestRunner.class)
public class HomeAppCheckerTest {
    /** Installs pkg with one activity handling action (and category), as a system app or not. */
    static void installActivity(Application app, String pkg, boolean system, String action, String category, String scheme) {
        ActivityInfo activity = new ActivityInfo();
        activity.name = pkg + ".Main";
        activity.packageName = activity.processName = pkg;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = activity.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (category != null) filter.addCategory(category);
        if (scheme != null) filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
    }

    @After
    public void tearDown() {
        SettingsStore.commonStore.clear();
    }

    @Test
    public void launcherIsHomeAndStopResidentGoesThere() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installActivity(app, "com.example.launcher", true, Intent.ACTION_MAIN, Intent.CATEGORY_HOME, null);
        AppWatcherTest.licensedDevice(app);
        AppWatcher watcher = AppWatcher.getInstance();
        assertEquals(Collections.singletonList("com.example.launcher"), watcher.residentList());

        watcher.stopResident();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
