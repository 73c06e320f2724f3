package jp.co.obranix.consumer.ifilter.ars3client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.device.AppState;
import app.device.SettingsStore;
import app.device.UrlConfig;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

/** URL rating, the full settings sync and the server clock against the stub rating server. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ArsFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ArsFixture().licensed();
    }

    @After
    public void tearDown() {
        fixture.close();
        AppState.stoppedFlag = false;
        AppState.readyFlag = true;
    }

    private RatingCheckThread rate(String url) throws InterruptedException {
        RatingCheckThread check = new RatingCheckThread("http://start.example/", url);
        check.start();
        check.join();
        return check;
    }

    /** As a tab rates a page: the listed adult host is blocked with its category, another host passes. */
    @Test
    public void urlRatingBlocksAListedHostAndAllowsAnother() throws Exception {
        // Settings up to date, so the server sends no time rules with the verdict.
        SettingsStore.filterStore.putInt("soho_filter_version", 3);
        SettingsStore.commonStore.putInt("soho_common_version", 2);
        RatingCheckThread blocked = rate("http://adult.example/page#top");
        assertTrue(blocked.isDone());
        assertTrue(blocked.isSuccess());
        assertEquals(1, blocked.getResultType());
        assertEquals(3, blocked.getSyncVersion());
        RatingCheckThread allowed = rate("http://www.example.com/");
        assertFalse(allowed.isSuccess());
        assertEquals(2, allowed.getResultType());
        assertEquals("http://adult.example/page", fixture.request("/soho/rating").get("url"));
        // An unreachable server ends the check too.
        SettingsStore.commonStore.putString("ARS_SERVER_PORT", "1");
        RatingCheckThread unreachable = rate("http://www.example.com/");
        assertTrue(unreachable.isDone());
        assertFalse(unreachable.isSuccess());
    }

    /** The settings screen's "rate now": every settings group comes down and is stored. */
    @Test
    public void fullSyncStoresEverySettingsGroup() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RatingTask task = new RatingTask(activity);
        task.execute();
        assertTrue(task.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(jp.co.obranix.business.ifilter.gpr.R.string.success), ShadowToast.getTextOfLatestToast());
        assertEquals(2, SettingsStore.filterStore.getInt("soho_filterset_safefilter_mode"));
        assertEquals("1", SettingsStore.commonStore.getString("soho_commonset_clipboard_enable"));
        assertEquals("http://www.example.com/\tExample", SettingsStore.bookmark.getString("soho_bookmark_data_000"));
        assertEquals("www.example.org", SettingsStore.exceptStore.getString("soho_except_authority_data_000"));
    }

    /** A distributed bookmark with no address is skipped and the rest are still rebuilt. */
    @Test
    public void bookmarkWithoutAddressIsSkipped() {
        ArsSettingsApplier.applyOptions("soho_bookmark_count:2\r\nsoho_bookmark_data_000:\tNone\r\nsoho_bookmark_data_001:http://b.example/\tB\r\n");
        try (Cursor dist = app.getContentResolver().query(UrlConfig.bookmarksUri, null, "url = ?", new String[] {"http://b.example/"}, null)) {
            assertEquals(1, dist.getCount());
        }
    }

    /** The clock takes the server's time; a wrong header, a short reply or no network fall back to the device clock. */
    @Test
    public void serverClockSyncsAndFallsBackOnBadReplies() {
        long before = System.currentTimeMillis();
        long synced = ServerClock.getStrictTime();
        assertTrue(synced >= before && synced <= System.currentTimeMillis());
        assertTrue(fixture.paths().contains("/soho/server_time"));
        assertTrue(new ServerTime().requestServerTime() >= before);

        fixture.server.route("/soho/server_time", r -> "ARS/3.0\r\n\0\0\0\0\2\0\0\0\0\0\0\0\1".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(0, new ServerTime().requestServerTime());
        fixture.server.route("/soho/server_time", r -> "ARS/SOHO\r\n\0".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(0, new ServerTime().requestServerTime());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        int requests = fixture.server.received.size();
        assertEquals(0, new ServerTime().requestServerTime());
        assertEquals(requests, fixture.server.received.size());
        assertTrue(ServerClock.getStrictTime() >= before);
    }

    /** With the browser in front and today's quota used up, the clock loop counts 10 s more and opens the time-limit block page. */
    @Test
    public void clockLoopOpensTheTimeLimitPageWhenTheQuotaIsUsedUp() throws Exception {
        long now = ServerClock.getCurrentTime();
        int day = AppUtil.getJapanCalendar(now).get(Calendar.DAY_OF_WEEK) - 1;
        SettingsStore.filterStore.putInt("soho_filterset_set_time", 1);
        SettingsStore.filterStore.putInt("soho_filterset_timelimit_min_" + day, 10);
        SettingsStore.commonStore.putInt("USE_TIME", 600);
        SettingsStore.commonStore.putLong("USE_TIME_LAST_UPDATE", now);
        SettingsStore.commonStore.putLong("AUTH_LAST_UPDATE", now); // no daily licence re-check today
        Robolectric.buildActivity(BrowserActivity.class).setup();
        // Cut the loop's 10 s pause short; it sleeps in ServerClock's own thread.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) if (frame.getClassName().startsWith(ServerClock.class.getName())) thread.interrupt();
        });
        Intent page = null;
        for (int i = 0; i < 300 && (page == null || SettingsStore.commonStore.getInt("USE_TIME") == 600); i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && "ACTION_INTENT.AUTO_BLOCK_PAGE".equals(next.getAction())) page = next;
            if (next == null) Thread.sleep(50);
        }
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(18, page.getIntExtra("INTENT_DATA_CATEGORY_NO", 0));
        assertEquals(610, SettingsStore.commonStore.getInt("USE_TIME"));
    }
}
