package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.text.SpannedString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.SettingsStore;

/** The app rule database: installed packages in, the server's rules applied, agreements listed. */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {
    static final String GAME = "com.example.game";

    @After
    public void tearDown() {
        SettingsStore.commonStore.clear();
    }

    @Test
    public void installedAppsGetServerRulesAndAgreements() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWatcherTest.licensedDevice(app);
        AppWatcherTest.install(app, GAME, "Game");
        AppWatcherTest.install(app, "com.example.chat", "Chat");
        AppWatcherTest.install(app, "com.example.styled", new SpannedString("Styled"));
        AppWatcher watcher = AppWatcher.getInstance();
        assertTrue(watcher.updateBlockState(true));
        assertEquals(0, watcher.getFlags() & 3);

        AppDatabase db = new AppDatabase(app);
        BlockRule rule = db.findApp(GAME);
        assertEquals("Game", rule.summary);
        assertEquals(5, rule.mode);
        assertEquals("Styled", db.findApp("com.example.styled").summary);
        String json = "[{\"appid\":\"com.example.game\",\"type\":3,\"categories\":[35,62]}]";
        assertEquals(1, db.updateFromJson(json));
        assertEquals(0, db.updateFromJson(json));
        assertEquals(-1, db.updateFromJson("[{\"appid\":\"x\"}]"));
        rule = new AppDatabase(app).findApp(GAME);
        assertEquals(3, rule.mode);
        assertTrue(rule.hasBrowserCode());

        assertTrue(watcher.setAgreement(GAME, true));
        assertEquals(GAME, ((BlockRule) watcher.listRecords(true).get(0)).title);

        shadowOf(app.getPackageManager()).removePackage(GAME);
        assertTrue(watcher.updateBlockState(true));
        assertNull(new AppDatabase(app).findApp(GAME));
    }

    @Test
    public void permissionsBecomeWarningFlags() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWatcherTest.licensedDevice(app);
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        info.requestedPermissions = new String[]{"com.android.vending.BILLING", "android.permission.INTERNET",
                "android.permission.READ_CONTACTS", "android.permission.CALL_PHONE"};
        shadowOf(app.getPackageManager()).installPackage(info);
        AppWatcher.getInstance().updateBlockState(true);

        BlockRule rule = new AppDatabase(app).findApp(GAME);
        assertEquals(0x1L | 0x100L | 0x800000L, rule.flags);
        assertFalse(rule.enabled);
    }
}
