package jp.co.obranix.consumer.ifilter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.device.SettingsStore;

/** The watchdog job (3) restarts a stopped resident service, and only re-arms itself while it runs. */
@RunWith(RobolectricTestRunner.class)
public class NWJobServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** JobParameters through its hidden constructor, with only the job id. */
    private static JobParameters params(int jobId) {
        return new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null);
    }

    @Before
    @After
    public void clearStore() {
        SettingsStore.commonStore.clear();
        ReflectionHelpers.setStaticField(ResidentService.class, "mRunning", false);
    }

    @Test
    public void job3RestartsTheStoppedResidentService() {
        SettingsStore.commonStore.putString("ARID", "a1");
        SettingsStore.commonStore.putString("AUTH_STATUS", "2");
        SettingsStore.commonStore.putString("AUTH_EXPIRE_TIME", "20991231");
        NWJobService job = Robolectric.setupService(NWJobService.class);

        job.onStartJob(params(3));

        assertEquals(ResidentService.class.getName(), shadowOf(job).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(job).getIsJobFinished());
        assertNull(job.getSystemService(JobScheduler.class).getPendingJob(3));
    }

    @Test
    public void job3OnlyReArmsWhileTheServiceRuns() {
        ReflectionHelpers.setStaticField(ResidentService.class, "mRunning", true);
        NWJobService job = Robolectric.setupService(NWJobService.class);

        job.onStartJob(params(3));

        assertNull(shadowOf(job).getNextStartedService());
        JobInfo info = job.getSystemService(JobScheduler.class).getPendingJob(3);
        assertEquals(15000L, info.getMinLatencyMillis());
        assertTrue(info.isPersisted());
    }

    @Test
    public void job0FinishesAtOnceWithoutAutoActivationInThisBuild() {
        NWJobService job = Robolectric.setupService(NWJobService.class);

        assertFalse(job.onStartJob(params(0)));

        assertTrue(shadowOf(job).getIsJobFinished());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
