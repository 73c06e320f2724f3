package jp.co.obranix.consumer.ifilter.ars3client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.database.Cursor;
import android.net.ConnectivityManager;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.SettingsStore;
import app.device.UrlConfig;
import jp.co.obranix.consumer.ifilter.browser.Bookmarks;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

/** Licence authentication against the stub licence server, which always refuses. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ArsFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ArsFixture();
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    /** As the settings "authenticate now" task runs it: refused, and the device stays unlicensed. */
    @Test
    public void refusedLicenceRequestLeavesTheDeviceUnlicensed() {
        Auth auth = new Auth(app);
        assertFalse(auth.authenticate(null));
        assertEquals(0, auth.getStatus());
        assertFalse(AppUtil.isAuthenticated());
        assertTrue(fixture.paths().startsWith("/register/ifilterp/biz_auth/check.php /soho/auth"));
        assertEquals(ArsFixture.ARID, fixture.request("/soho/auth").get("arid"));
    }

    /** On this build, a licensed device refused at its next request loses the licence and the browser is reset. */
    @Test
    public void lostLicenceResetsTheBrowser() {
        fixture.licensed();
        SettingsStore.bookmark.putString("soho_bookmark_data_000", "http://dist.example/\tDist");
        Bookmarks.addDistBookmark(app.getContentResolver(), "http://dist.example/", "Dist", 0);
        SettingsStore.filterStore.putInt("soho_filterset_set_time", 1);
        SettingsStore.commonStore.putInt("USE_TIME", 600);
        app.getSharedPreferences("blockOff", 0).edit().putLong("block_off_time_0001", 1L).commit();

        assertFalse(new Auth(app).authenticate(null));
        assertEquals(0, SettingsStore.commonStore.getInt("AUTH_STATUS"));
        assertFalse(AppUtil.isAuthenticated());
        assertEquals("", SettingsStore.bookmark.getString("soho_bookmark_data_000"));
        try (Cursor dist = app.getContentResolver().query(UrlConfig.bookmarksUri, null, "url = ?", new String[] {"http://dist.example/"}, null)) {
            assertEquals(0, dist.getCount());
        }
        assertEquals(0, SettingsStore.filterStore.getInt("soho_filterset_set_time"));
        assertEquals(0, SettingsStore.commonStore.getInt("USE_TIME"));
        assertTrue(app.getSharedPreferences("blockOff", 0).getAll().isEmpty());
    }

    /** A wrong header, a reply without ciphertext, or no network leave the stored state as it was. */
    @Test
    public void badRepliesAndOfflineKeepTheStoredState() {
        fixture.licensed();
        fixture.server.route("/soho/auth", r -> "ARS/3.0\r\n\0\0\0\0xxxxxxxxxx".getBytes(StandardCharsets.ISO_8859_1));
        Auth auth = new Auth(app);
        assertFalse(auth.authenticate(null));
        assertEquals(-3, auth.getStatus());
        fixture.server.route("/soho/auth", r -> "ARS/SOHO\r\n\1\0\0\0".getBytes(StandardCharsets.ISO_8859_1));
        auth = new Auth(app);
        assertFalse(auth.authenticate(null));
        assertEquals(-4, auth.getStatus());
        assertTrue(AppUtil.isAuthenticated());

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        int requests = fixture.server.received.size();
        auth = new Auth(app);
        assertFalse(auth.authenticate(null));
        assertEquals(-1, auth.getStatus());
        assertEquals(requests, fixture.server.received.size());
        assertEquals(2, SettingsStore.commonStore.getInt("AUTH_STATUS"));
    }

    /** The browser brought to the front on a new day asks the licence again, three tries when refused; the same day it does not. */
    @Test
    public void browserOnANewDayAsksTheLicenceAgain() throws Exception {
        SettingsStore.commonStore.putLong("AUTH_LAST_UPDATE", System.currentTimeMillis() - 86400000L);
        Robolectric.buildActivity(BrowserActivity.class).setup();
        finishDailyThread();
        assertEquals(3, fixture.server.received.stream().filter(r -> r.path.equals("/soho/auth")).count());
        assertEquals(0, SettingsStore.commonStore.getInt("AUTH_STATUS"));
        int requests = fixture.server.received.size();
        Robolectric.buildActivity(BrowserActivity.class).setup();
        finishDailyThread();
        assertEquals(requests, fixture.server.received.size());
    }

    /** Waits for the daily thread, cutting its 10 s pauses short. */
    private static void finishDailyThread() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            while (thread instanceof AuthDailyThread && thread.isAlive()) {
                thread.interrupt();
                thread.join(50);
            }
        }
    }

    /** The resident service asks for the periodic re-check; it is scheduled as network job 4. */
    @Test
    public void recheckIsScheduledAsJob4() {
        // a resident service started by an earlier test of the run may have scheduled it already
        org.robolectric.util.ReflectionHelpers.setStaticField(AuthChecker.class, "scheduled", false);
        AuthChecker.scheduleCheck(-1L);
        assertEquals(4, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
    }
}
