package jp.co.obranix.consumer.ifilter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.device.SettingsStore;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;

/** Boot starts the resident service of an authenticated install; network and package changes refresh its state. */
@RunWith(RobolectricTestRunner.class)
public class AutoStarterTest {
    @After
    public void clearStore() {
        SettingsStore.commonStore.clear();
    }

    @Test
    public void bootStartsTheResidentService() {
        SettingsStore.commonStore.putString("ARID", "a1");
        SettingsStore.commonStore.putString("AUTH_STATUS", "2");
        SettingsStore.commonStore.putString("AUTH_EXPIRE_TIME", "20991231");
        Application app = RuntimeEnvironment.getApplication();

        new AutoStarter().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(ResidentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aNetworkChangeSchedulesTheLogSendForAnyNetwork() {
        SettingsStore.commonStore.putString("ARID", "a1");
        SettingsStore.commonStore.putString("AUTH_STATUS", "2");
        SettingsStore.commonStore.putString("AUTH_EXPIRE_TIME", "20991231");
        Application app = RuntimeEnvironment.getApplication();

        new AutoStarter().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(2);
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    }

    /** An uninstalled app leaves the block list through the block-state refresh; the removal half of an update does not count. */
    @Test
    public void anUninstalledAppLeavesTheBlockList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String game = "com.example.game";
        for (String name : new String[] {"com.example.chat", game}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        ReflectionHelpers.setStaticField(AppWatcher.class, "instance", null);
        AppWatcher watcher = AppWatcher.getInstance();
        assertTrue(watcher.updateBlockState(true));
        assertTrue(watcher.dumpRecords().contains(game));
        shadowOf(app.getPackageManager()).removePackage(game);

        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED).putExtra(Intent.EXTRA_REPLACING, true);
        new AutoStarter().onReceive(app, removed);
        assertEquals(0, watcher.getFlags());
        new AutoStarter().onReceive(app, removed.putExtra(Intent.EXTRA_REPLACING, false));
        for (int i = 0; i < 100 && watcher.dumpRecords().contains(game); i++) Thread.sleep(50);
        assertFalse(watcher.dumpRecords().contains(game));
    }
}
