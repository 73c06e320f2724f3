package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import app.device.SettingsStore;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.service.ResidentService;

/** The foreground-app watcher, started by the resident service of a licensed install. */
@RunWith(RobolectricTestRunner.class)
public class AppWatcherTest {
    static final String GAME = "com.example.game", CHAT = "com.example.chat";
    Application app;

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void install(Application app, String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Licensed state, granted usage access and overlay, and a fresh watcher. */
    static void licensedDevice(Application app) throws Exception {
        setStatic(AppWatcher.class, "instance", null);
        SettingsStore.commonStore.putString("ARID", "a1");
        SettingsStore.commonStore.putInt("AUTH_STATUS", 2);
        SettingsStore.commonStore.putString("AUTH_EXPIRE_TIME", "20991231");
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        licensedDevice(app);
        install(app, GAME, "Game");
        install(app, CHAT, "Chat");
    }

    @After
    public void tearDown() throws Exception {
        SettingsStore.commonStore.clear();
        Field f = AppWatcher.class.getDeclaredField("watchThread");
        f.setAccessible(true);
        Thread t = (Thread) f.get(AppWatcher.getInstance());
        if (t != null) t.join(3000);
        setStatic(ResidentService.class, "mRunning", false);
    }

    private void denyBoth() {
        AppDatabase db = new AppDatabase(app);
        assertTrue(AppWatcher.getInstance().updateBlockState(true));
        assertEquals(2, db.updateFromJson("[{\"appid\":\"" + GAME + "\",\"type\":0,\"categories\":[]},"
                + "{\"appid\":\"" + CHAT + "\",\"type\":0,\"categories\":[]}]"));
    }

    private void foreground(String pkg, long ago) {
        ShadowUsageStatsManager usm = shadowOf(app.getSystemService(UsageStatsManager.class));
        usm.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(pkg + ".Main")
                .setTimeStamp(System.currentTimeMillis() - ago).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
    }

    private void startResidentService() {
        Robolectric.buildService(ResidentService.class, new Intent().putExtra("BY", 0)).create().startCommand(0, 1);
    }

    private Intent nextStarted(String cls) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(cls)) return next;
            if (next == null) Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void deniedForegroundAppOpensTheBlockScreenWithItsNameAndReason() throws Exception {
        denyBoth();
        startResidentService();
        foreground(GAME, 20);

        Intent block = nextStarted(BlockActivity.class.getName());
        assertEquals(GAME, block.getStringExtra("AppId"));
        assertEquals(0, block.getIntExtra("Type", -1));
        BlockActivity screen = Robolectric.buildActivity(BlockActivity.class, block).setup().get();
        assertEquals("Game", ((TextView) screen.findViewById(R.id.TextView_fukidashi_app)).getText().toString());
        assertEquals(app.getString(R.string.block_activity_reason),
                ((TextView) screen.findViewById(R.id.TextView_fukidashi_reason)).getText().toString());

        // Without the licence the watcher thread ends.
        SettingsStore.commonStore.putInt("AUTH_STATUS", 0);
        Field f = AppWatcher.class.getDeclaredField("watchThread");
        f.setAccessible(true);
        for (int i = 0; i < 40 && f.get(AppWatcher.getInstance()) != null; i++) Thread.sleep(50);
        assertNull(f.get(AppWatcher.getInstance()));
    }

    @Test
    public void pendingDeciderExemptsItsAppAndItsRefusalBlocksTheNext() throws Exception {
        denyBoth();
        BlockDecider decider = new BlockDecider(new String[]{GAME}, null, new TemporaryUnblockListener(), null);
        decider.allowAll();
        AppWatcher.getInstance().setPendingBlock(decider);
        startResidentService();
        foreground(GAME, 40);
        foreground(CHAT, 20);
        Intent block = nextStarted(BlockActivity.class.getName());
        assertEquals(CHAT, block.getStringExtra("AppId"));
    }

    @Test
    public void revokedUsageAccessIsReported() throws Exception {
        AppWatcher.getInstance();
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("usage_stats_state", 0));

        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("usage_stats_state", 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("app_disabled_2", false));
    }
}
