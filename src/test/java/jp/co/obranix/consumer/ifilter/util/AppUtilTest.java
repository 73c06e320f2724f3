/*
 * Checks AppUtil's licence gate and clipboard switch against strings put into the common settings
 * store. An empty store fails the gate, ARID with status 2 and a far-future expiry passes it, and
 * status 4 fails it again. A clipboard value of 0 means disabled. The store is cleared after the
 * test.
 */
package jp.co.obranix.consumer.ifilter.util;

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
        // Cleared again inside the test so the first false result does not depend on state left by
        // earlier tests.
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
}
