package jp.co.obranix.consumer.ifilter.ars3client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.SettingsStore;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

/** The time rules the server sets (forbidden 15-minute slots, daily quota) and what lifts them. */
@RunWith(RobolectricTestRunner.class)
public class AccessPolicyTest {
    private Calendar now;
    private int day;

    @Before
    public void setUp() {
        now = AppUtil.getJapanCalendar(ServerClock.getCurrentTime());
        day = now.get(Calendar.DAY_OF_WEEK) - 1;
        SettingsStore.filterStore.putInt("soho_filterset_set_time", 1);
    }

    @After
    public void tearDown() {
        SettingsStore.filterStore.clear();
        SettingsStore.commonStore.clear();
        Browser.checkOffice.setState(0);
    }

    @Test
    public void forbiddenSlotBlocksUntilInvincibleTimeOrOffice() {
        char[] slots = new char[96];
        Arrays.fill(slots, '0');
        int slot = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) / 15;
        for (int i = Math.max(0, slot - 1); i <= Math.min(95, slot + 1); i++) slots[i] = '1';
        SettingsStore.filterStore.putString("soho_filterset_strtime_" + day, new String(slots));
        SettingsStore.filterStore.putInt("soho_filterset_timelimit_min_" + day, 120);
        assertFalse(AccessPolicy.checkUsageLimit(false));
        assertArrayEquals(new Object[] {true, "18"}, AccessPolicy.checkBlocked(2));

        SettingsStore.filterStore.putLong("soho_filterset_invincible_time", ServerClock.getCurrentTime() / 1000 + 3600);
        assertArrayEquals(new Object[] {false, "2"}, AccessPolicy.checkBlocked(2));
        assertArrayEquals(new Object[] {true, "1"}, AccessPolicy.checkBlocked(1));

        SettingsStore.filterStore.putLong("soho_filterset_invincible_time", 0);
        Browser.checkOffice.setState(2);
        assertTrue(AccessPolicy.checkUsageLimit(false));
    }

    @Test
    public void dailyQuotaCountsOnlyTodaysUse() {
        SettingsStore.filterStore.putInt("soho_filterset_timelimit_min_" + day, 10);
        SettingsStore.commonStore.putInt("USE_TIME", 600);
        SettingsStore.commonStore.putLong("USE_TIME_LAST_UPDATE", ServerClock.getCurrentTime());
        assertFalse(AccessPolicy.checkUsageLimit(false));
        SettingsStore.commonStore.putLong("USE_TIME_LAST_UPDATE", ServerClock.getCurrentTime() - 2 * 86400000L);
        assertTrue(AccessPolicy.checkUsageLimit(false));
    }
}
