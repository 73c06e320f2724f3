package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import app.device.AppState;
import app.device.CommonSettings;
import app.device.FilterSettings;
import app.device.SettingsStore;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.ArsFixture;
import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;
import jp.co.obranix.consumer.ifilter.custom_settings.tablet.MainPreference;
import jp.co.obranix.consumer.ifilter.service.ResidentService;

/** The foreground-app watcher, started by the resident service of a licensed install. */
@RunWith(RobolectricTestRunner.class)
public class AppWatcherTest {
    static final String GAME = "com.example.game", CHAT = "com.example.chat", SETTINGS = "com.android.settings";
    Application app;

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void install(Application app, String pkg, CharSequence label, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        if (permissions.length > 0) info.requestedPermissions = permissions;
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
        SettingsStore.filterStore.clear();
        AppState.status = 0;
        Field f = AppWatcher.class.getDeclaredField("watchThread");
        f.setAccessible(true);
        Thread t = (Thread) f.get(AppWatcher.getInstance());
        if (t != null) t.join(3000);
        setStatic(ResidentService.class, "mRunning", false);
    }

    private void denyBoth() {
        rate(0);
    }

    /** Rates both apps with the server type (0 deny, 2 allow). */
    private void rate(int type) {
        AppDatabase db = new AppDatabase(app);
        assertTrue(AppWatcher.getInstance().updateBlockState(true));
        assertEquals(2, db.updateFromJson("[{\"appid\":\"" + GAME + "\",\"type\":" + type + ",\"categories\":[]},"
                + "{\"appid\":\"" + CHAT + "\",\"type\":" + type + ",\"categories\":[]}]"));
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

    /** Settings protection: the system settings app in front is covered by the app's own settings screen. */
    @Test
    public void foregroundSettingsAppIsCoveredByTheOwnSettingsScreen() throws Exception {
        install(app, SETTINGS, "Settings");
        SettingsStore.commonStore.putInt(CommonSettings.useSystemProtectKey, 1);
        startResidentService();
        foreground(SETTINGS, 20);

        assertNotNull(nextStarted(MainPreference.class.getName()));
    }

    /** With permission_check on, an allowed app with unagreed risky permissions gets the warning. */
    @Test
    public void allowedAppWithRiskyPermissionsOpensThePermissionWarning() throws Exception {
        install(app, GAME, "Game", "android.permission.CALL_PHONE");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("permission_check", true).commit();
        rate(2);
        startResidentService();
        foreground(GAME, 20);

        Intent warning = nextStarted(PermissionWarningActivity.class.getName());
        assertEquals(GAME, warning.getStringExtra("appId"));
        assertEquals("Game", warning.getStringExtra("name"));
        assertEquals(0x100L, warning.getLongExtra("flag", 0));
    }

    /** In a forbidden quarter-hour slot an allowed app gets the block screen of the schedule type. */
    @Test
    public void forbiddenTimeSlotBlocksAnAllowedAppWithTheScheduleType() throws Exception {
        char[] day = new char[96];
        Arrays.fill(day, '1');
        SettingsStore.filterStore.putInt(FilterSettings.setTime, 2);
        for (int weekday = 0; weekday < 7; weekday++) SettingsStore.filterStore.putString(FilterSettings.strTimePrefix + weekday, new String(day));
        rate(2);
        startResidentService();
        foreground(GAME, 20);

        Intent block = nextStarted(BlockActivity.class.getName());
        assertEquals(GAME, block.getStringExtra("AppId"));
        assertEquals(1, block.getIntExtra("Type", -1));
    }

    /** The server's category rating blocks an app whose category flag is on (Type 3, the category's name); an app whose flags are off runs. */
    @Test
    public void serverCategoryBlocksOnlyAppsWithTheirCategoryFlagOn() throws Exception {
        try (ArsFixture fixture = new ArsFixture().licensed()) {
            assertTrue(AppWatcher.getInstance().updateBlockState(true));
            RatingScheduler scheduler = new RatingScheduler(new AppDatabase(app));
            scheduler.onBlockEvent(0, GAME, true);
            for (int i = 0; i < 100 && (boolean) ReflectionHelpers.getField(scheduler, "running"); i++) Thread.sleep(50);
            SettingsStore.filterStore.putString(FilterSettings.appCategory, "01000"); // the game's 33 on, the chat's 34 and 36 off
            startResidentService();
            foreground(CHAT, 40);
            foreground(GAME, 20);

            Intent block = nextStarted(BlockActivity.class.getName());
            assertEquals(GAME, block.getStringExtra("AppId"));
            assertEquals(3, block.getIntExtra("Type", -1));
            BlockActivity screen = Robolectric.buildActivity(BlockActivity.class, block).setup().get();
            assertEquals("ゲーム", ((TextView) screen.findViewById(R.id.TextView_fukidashi_reason)).getText().toString());
        }
    }

    /** The right password at the block screen's accessibility link lets the settings app through the watcher. */
    @Test
    public void rightPasswordAtTheAccessibilityLinkExemptsTheSettingsApp() throws Exception {
        install(app, SETTINGS, "Settings");
        SettingsStore.filterStore.putString("soho_filterset_group_password", "3dde56d23a56a3e6057ee34e44973fb7"); // MD5 of "right-pass"
        BlockActivity block = Robolectric.buildActivity(BlockActivity.class, new Intent(app, BlockActivity.class).putExtra("Type", 7)
                .putExtra("AppId", CHAT).putExtra("Name", "Chat").putExtra("Category", new int[]{3})
                .putExtra("AccessibilityDetectUrl", "")).setup().get();
        block.findViewById(R.id.TextView_accessibility_settings).performClick();
        Intent gate = shadowOf(block).getNextStartedActivityForResult().intent;
        TemporaryUnblockActivity unblock = Robolectric.buildActivity(TemporaryUnblockActivity.class, gate).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText("right-pass");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && !unblock.isFinishing(); i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        assertEquals(Activity.RESULT_OK, shadowOf(unblock).getResultCode());
        assertEquals(0, AppState.status);

        startResidentService();
        foreground(SETTINGS, 20);
        BlockDecider exemption = ReflectionHelpers.getField(AppWatcher.getInstance(), "pendingBlock");
        for (int i = 0; i < 60 && !(boolean) ReflectionHelpers.getField(exemption, "seenAllowed"); i++) Thread.sleep(50);
        assertTrue((boolean) ReflectionHelpers.getField(exemption, "seenAllowed"));
        Thread.sleep(300); // the rest of that pass
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(next.getComponent() != null && next.getComponent().getClassName().equals(MainPreference.class.getName()));
        }
        shadowOf(block).receiveResult(gate, Activity.RESULT_OK, new Intent());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
