package jp.co.obranix.consumer.ifilter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.CommonSettings;
import app.device.SettingsStore;

/** The licence gate reads the common store, where the server's values arrive as strings. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {
    @After
    public void clearStore() {
        SettingsStore.commonStore.clear();
    }

    @Test
    public void licenceGateReadsTheCommonStore() {
        SettingsStore.commonStore.clear();
        assertFalse(AppUtil.isAuthenticated());
        SettingsStore.commonStore.putString("ARID", "a1");
        SettingsStore.commonStore.putString("AUTH_STATUS", "2");
        SettingsStore.commonStore.putString("AUTH_EXPIRE_TIME", "20991231");
        assertTrue(AppUtil.isAuthenticated());
        SettingsStore.commonStore.putString(CommonSettings.clipboardEnableKey, "0");
        assertTrue(AppUtil.isClipboardDisabled());
        SettingsStore.commonStore.putString("AUTH_STATUS", "4");
        assertFalse(AppUtil.isAuthenticated());
    }

    @Test
    public void urlHelpersKeepOtherPortsAndTakeUrlsWithoutAHost() {
        assertEquals("http://a.example:8080", AppUtil.stripDefaultPort("http://a.example:8080"));
        assertEquals("https://a.example:4433", AppUtil.stripDefaultPort("https://a.example:4433"));
        assertEquals("https://a.example", AppUtil.stripDefaultPort("https://a.example:443"));
        assertFalse(AppUtil.isPrivateAddress("about:blank"));
        assertTrue(AppUtil.isPrivateAddress("http://192.168.1.2/"));
    }
}
