package jp.co.obranix.consumer.ifilter.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.SettingsStore;

/** Boot starts the resident service of an authenticated install. */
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
}
