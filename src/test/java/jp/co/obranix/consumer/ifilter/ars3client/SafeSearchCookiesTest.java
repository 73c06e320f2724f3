package jp.co.obranix.consumer.ifilter.ars3client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.SettingsStore;

/** Search pages are reloaded with the engine's strict safe-search setting. */
@RunWith(RobolectricTestRunner.class)
public class SafeSearchCookiesTest {
    @After
    public void tearDown() {
        SettingsStore.filterStore.clear();
    }

    /** The Google and Bing rules run through a tab in TabGateTest; Yahoo gets vm=r, Google pages other than search are left alone. */
    @Test
    public void yahooIsRewrittenAndGoogleMapsIsNot() {
        SettingsStore.filterStore.putInt("soho_filterset_safefilter_mode", 2);
        assertTrue(SafeSearchCookies.applySafeSearch("https://search.yahoo.co.jp/search?p=a"));
        assertEquals("https://search.yahoo.co.jp/search?p=a&vm=r", SafeSearchCookies.getLastUrl());
        assertFalse(SafeSearchCookies.applySafeSearch("https://www.google.com/maps?q=a"));
    }

    @Test
    public void noRewriteWithoutSafeFilterOrWithSafeSearchOff() {
        assertFalse(SafeSearchCookies.applySafeSearch("https://www.google.com/search?q=a"));
        SettingsStore.filterStore.putInt("soho_filterset_safefilter_mode", 2);
        SettingsStore.filterStore.putInt("soho_filterset_block_mode", 2);
        assertFalse(SafeSearchCookies.applySafeSearch("https://www.google.com/search?q=a"));
    }
}
