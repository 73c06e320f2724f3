package jp.co.obranix.consumer.ifilter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.SettingsStore;

/** The resident service runs in the foreground with the licence-state notification and arms the watchdog job. */
@RunWith(RobolectricTestRunner.class)
public class ResidentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void licensed() {
        SettingsStore.commonStore.putString("ARID", "a1");
        SettingsStore.commonStore.putString("AUTH_STATUS", "2");
        SettingsStore.commonStore.putString("AUTH_EXPIRE_TIME", "20991231");
    }

    @After
    public void clearStore() {
        SettingsStore.commonStore.clear();
    }

    @Test
    public void startShowsTheLicenceNotificationAndSchedulesTheWatchdog() throws Exception {
        ResidentService service = Robolectric.buildService(ResidentService.class,
                new Intent(app, ResidentService.class).putExtra("BY", 0)).create().startCommand(0, 1).get();

        assertEquals(1000, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("channel_in_use", n.getChannelId());
        assertEquals(app.getText(jp.co.obranix.business.ifilter.gpr.R.string.license_notify_enable).toString(),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(ResidentService.isRunning());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(3));
        // API 34 refuses a foreground type the manifest does not declare.
        int declared = app.getPackageManager().getServiceInfo(new ComponentName(app, ResidentService.class), 0).getForegroundServiceType();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, declared & ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    @Test
    public void aDestroyedServiceNoLongerCountsAsRunning() {
        Robolectric.buildService(ResidentService.class, new Intent(app, ResidentService.class))
                .create().startCommand(0, 1).destroy();
        assertFalse(ResidentService.isRunning());
    }

    @Test
    public void anUnlicensedStartStopsTheServiceAndShowsTheLicenceNotice() {
        SettingsStore.commonStore.putString("AUTH_STATUS", "0");
        ResidentService.startResidentService(app, 0);

        assertEquals(ResidentService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNotNull(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(1001));
        assertEquals(null, app.getSystemService(JobScheduler.class).getPendingJob(3));
    }

    @Test
    public void removingTheTaskOpensServiceKeepActivityWhichFinishesAtOnce() {
        ResidentService service = Robolectric.buildService(ResidentService.class).get();
        service.onTaskRemoved(new Intent().setClassName(app, "jp.co.obranix.consumer.ifilter.browser.BrowserActivity"));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ServiceKeepActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(ServiceKeepActivity.class, started).setup().get().isFinishing());
    }
}
