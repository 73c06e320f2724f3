/*
 * Calls NWJobService.onStartJob directly, with a JobParameters carrying only a job id, and checks
 * what each id leads to. Id 3 restarts or re-arms the resident service watchdog, 0 finishes with
 * no broadcast, 4 sends the AuthChecker broadcast, 2 posts a stored location to a local stub
 * server, and 1 syncs installed apps only when the app-db flag is set. Static state is shared
 * across tests and reset before and after each one: the common settings store,
 * ResidentService.mRunning and the AppWatcher singleton. Jobs whose onStartJob returns true finish
 * later, so those tests wait in awaitFinished.
 */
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
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.device.SettingsStore;
import jp.co.obranix.consumer.ifilter.ars3client.AuthChecker;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.logs.SendLogManager;
import stubs.ServiceRoutes;
import stubs.StubServer;

/** Each job by id: 1 block state refresh, 2 log send, 3 resident service watchdog, 4 auth check. */
@RunWith(RobolectricTestRunner.class)
public class NWJobServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** JobParameters through its hidden constructor, with only the job id. */
    private static JobParameters params(int jobId) {
        // Every argument except the job id is null, zero or false, so a job path that reads any
        // other parameter sees only these defaults.
        return new JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null);
    }

    /**
     * Runs both before and after each test so no state leaks between tests. mRunning picks job 3's
     * branch, and a cached AppWatcher instance would carry old flags into the next test.
     */
    @Before
    @After
    public void clearStore() {
        SettingsStore.commonStore.clear();
        ReflectionHelpers.setStaticField(ResidentService.class, "mRunning", false);
        ReflectionHelpers.setStaticField(AppWatcher.class, "instance", null);
    }

    /**
     * Checks the shadow's finished flag every 100 ms, up to 50 times (about 5 s), then asserts. A
     * job that never calls jobFinished therefore fails here instead of hanging.
     */
    private static void awaitFinished(NWJobService job) throws InterruptedException {
        for (int i = 0; i < 50 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(100);
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void job3RestartsTheStoppedResidentService() {
        // These are the same three values AppUtilTest shows make AppUtil.isAuthenticated() true.
        // With mRunning reset to false, job 3 takes the restart branch.
        SettingsStore.commonStore.putString("ARID", "a1");
        SettingsStore.commonStore.putString("AUTH_STATUS", "2");
        SettingsStore.commonStore.putString("AUTH_EXPIRE_TIME", "20991231");
        NWJobService job = Robolectric.setupService(NWJobService.class);

        job.onStartJob(params(3));

        assertEquals(ResidentService.class.getName(), shadowOf(job).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(job).getIsJobFinished());
        // After a restart no job 3 is left pending, unlike the running case below, where it is
        // re-armed.
        assertNull(job.getSystemService(JobScheduler.class).getPendingJob(3));
    }

    @Test
    public void job3OnlyReArmsWhileTheServiceRuns() {
        // Marks the service as running without starting it, so job 3 takes the re-arm branch and
        // starts nothing.
        ReflectionHelpers.setStaticField(ResidentService.class, "mRunning", true);
        NWJobService job = Robolectric.setupService(NWJobService.class);

        job.onStartJob(params(3));

        assertNull(shadowOf(job).getNextStartedService());
        JobInfo info = job.getSystemService(JobScheduler.class).getPendingJob(3);
        // The re-armed job waits at least 15000 ms (15 s), and isPersisted means JobScheduler
        // keeps it across a reboot.
        assertEquals(15000L, info.getMinLatencyMillis());
        assertTrue(info.isPersisted());
    }

    @Test
    public void job0FinishesAtOnceWithoutAutoActivationInThisBuild() {
        NWJobService job = Robolectric.setupService(NWJobService.class);

        // A false return tells the system the job's work is already done. The test also requires
        // the finished flag and an empty broadcast list.
        assertFalse(job.onStartJob(params(0)));

        assertTrue(shadowOf(job).getIsJobFinished());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void job4SendsTheAuthCheckBroadcast() {
        NWJobService job = Robolectric.setupService(NWJobService.class);

        assertFalse(job.onStartJob(params(4)));

        assertTrue(shadowOf(job).getIsJobFinished());
        assertEquals(AuthChecker.class.getName(), shadowOf(app).getBroadcastIntents().get(0).getComponent().getClassName());
    }

    @Test
    public void job2PostsTheStoredFixToTheLogReceiver() throws Exception {
        // try-with-resources closes the stub server even when an assert fails. The host and port
        // settings below point the log sender at it.
        try (StubServer server = ServiceRoutes.install(new StubServer())) {
            SettingsStore.commonStore.putString("ARID", "a1");
            SettingsStore.commonStore.putString("RECEIVER_SERVER_HOST", server.host());
            SettingsStore.commonStore.putString("RECEIVER_SERVER_PORT", String.valueOf(server.port()));
            Location fix = new Location("gps");
            fix.setTime(System.currentTimeMillis());
            fix.setLatitude(35.5);
            // Feeds the fix into the log manager's receiver under the same extra key
            // LocationService uses, so job 2 has a stored location to send.
            new SendLogManager.LocationReceiver().onReceive(app, new Intent()
                    .putExtra("jp.co.obranix.consumer.ifilter.service.LocationService.EXTRA_LOCATION", fix));
            NWJobService job = Robolectric.setupService(NWJobService.class);

            // A true return means the work continues after onStartJob returns, so completion is
            // awaited before the server's records are read.
            assertTrue(job.onStartJob(params(2)));
            awaitFinished(job);

            // No reschedule was requested, so the job treated the post as done.
            assertFalse(shadowOf(job).getIsRescheduleNeeded());
            assertEquals(ServiceRoutes.LOCATION_LOG, server.received.get(0).path);
            // The body is form-encoded, so it is URL-decoded before the arid field and the JSON
            // location array are matched.
            String body = URLDecoder.decode(new String(server.received.get(0).body, StandardCharsets.UTF_8), "UTF-8");
            assertTrue(body.startsWith("arid=a1&locations=[{"));
            assertTrue(body.contains("\"latitude\":35.5"));
        }
    }

    @Test
    public void job1RefreshesTheBlockStateOnlyWhenFlagged() throws Exception {
        NWJobService job = Robolectric.setupService(NWJobService.class);
        // With the app-db flag unset, job 1 has nothing to do, returns false and is already
        // finished.
        assertFalse(job.onStartJob(params(1)));
        assertTrue(shadowOf(job).getIsJobFinished());

        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        // One installed package gives the sync something to record. Setting flag bit 1 then makes
        // job 1 run the refresh and return true.
        shadowOf(app.getPackageManager()).installPackage(game);
        AppWatcher.getInstance().saveAppDbFlag(1);
        // A new service instance is used because the first one has already finished its job.
        job = Robolectric.setupService(NWJobService.class);
        assertTrue(job.onStartJob(params(1)));
        awaitFinished(job);

        // The installed apps were synced: the "apps changed" flag is cleared.
        assertEquals(0, AppWatcher.getInstance().getFlags() & 1);
    }
}
