/*
 * Polls the foreground activity on a background thread and decides, for each one, whether to let
 * it run, show a block screen, show a permission warning, or move the user out of a protected
 * settings screen. The singleton constructor picks one event source and a set of monitor objects
 * from the build variant, SDK level, UI mode and device model, then fills the allow-lists and
 * activity maps that the decision reads. startWatching runs the loop, which combines monitors, the
 * schedule timer, a pending BlockDecider and the stored BlockRule into an action code. Screen-off
 * and screen-on receivers stop and restart the loop, and other threads steer it through signalBusy
 * and the block setters.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.ActivityOptions;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import debug.DebugConfig;
import app.device.AppState;
import app.device.CommonSettings;
import app.device.DeviceSettings;
import app.device.FilterSettings;
import app.device.SettingsStore;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.custom_settings.tablet.MainPreference;
import jp.co.obranix.consumer.ifilter.service.AccessibilityBlockService;
import jp.co.obranix.consumer.ifilter.service.ResidentService;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;
import settings.NfpSettingsActivity;
import settings.SettingsActivity;
import variant.BuildVariant;

/**
 * Process-wide singleton reached through getInstance. Its mutable state lives in instance fields
 * that the watch thread and callers on other threads both read and write; only busy and
 * pendingFlag are guarded by lock.
 */
public class AppWatcher {
    /**
     * Read when the singleton is built, so AppState.appContext must already be set before the
     * first getInstance call.
     */
    private Context context = AppState.appContext;
    /**
     * Rule store keyed by package name. The public helpers test it for null, but the constructor
     * assigns it before anything else runs.
     */
    private AppDatabase appRecords = null;

    // 現在フォアグラウンドで動作しているアプリ情報を監視するThread
    private Thread watchThread = null;

    // Safe Mode
    private boolean safeMode = false;

    // App watcher condition, indexed by deviceMode
    public static final CharSequence[] deviceModeNames = {"TASK", "USAGE_STATS", "USAGE_STATS_N", "USAGE_STATS_Q",
            "USAGE_STATS_SM", "TV"};
    /**
     * Normal poll sleep in milliseconds. It is restored after a flagged activity and when the
     * 30-second post-block window ends. It drops to 200 for isNfpBuild mode 0 on N and above, and
     * becomes 300 for one model at the end of the constructor.
     */
    private int activeIntervalMs = 500;
    /**
     * Sleep used right after a block, warning or admin screen is launched, so the next poll
     * follows soon after the launch.
     */
    private int idleIntervalMs = 300;
    /**
     * Sleep used while waiting for the accessibility service to report a URL. At 100 ms the 1000
     * ms limit gives roughly ten polls.
     */
    private int shortIntervalMs = 100;
    /**
     * Sleep used after the first status-2 event of the in-app browser class is deferred, so the
     * forced re-check comes quickly.
     */
    private int quickIntervalMs = 300;
    /**
     * Package of the most recent activity that the event source reported with status 2.
     */
    private String lastChangedPackage = "";
    /**
     * True while an isDocomoBuild loop waits for the accessibility service to supply the URL of an
     * in-app browser screen. Until it is cleared, every poll forces needUpdate.
     */
    private boolean waitingForUrl = false;
    /**
     * Milliseconds spent waiting. It grows by each poll's sleep while waitingForUrl is set and is
     * compared with 1000 to give up.
     */
    private int urlWaitMs = 0;

    /**
     * Packages whose BlockRule is never applied. They include this app, dialer and emergency-dial
     * apps, installers, the installed settings packages and the variant-specific entries added in
     * loadPackageLists.
     */
    private HashSet allowedPackages = new HashSet(32);
    /**
     * Activity class names that are exempt from rule-based blocking whatever package they belong
     * to.
     */
    private HashSet allowedActivities = new HashSet(16);
    /**
     * Activity classes that are blocked with action 4 while system protection is on, the same
     * treatment as a rule with a privacy code.
     */
    private HashSet uninstallActivities = new HashSet(16);

    /**
     * Entries from the prebuilt settings list that are actually installed. Under system protection
     * any activity in these packages is sent away unless settingsActivities lists it.
     */
    private ArrayList settingsPackages = new ArrayList(4);
    /**
     * Holds at most one class name, added only when an isNfpBuild device has the package that owns
     * it. isSettingsTarget matches it by class alone.
     */
    private ArrayList nfpActivities = new ArrayList(1);

    /**
     * Allow-list of settings screens inside settingsPackages that stay usable under system
     * protection. getSettingsActivityNames hands out a copy with two more names.
     */
    private HashSet settingsActivities = new HashSet(64);

    /**
     * Packages that never receive the permission warning. It is filled only in isDocomoBuild.
     */
    private HashSet systemUiPackages = new HashSet(16);
    /**
     * Packages whose block screen gets SpecialBrowser set to true when the action is 5 or 8. It is
     * filled only in isNfpBuild.
     */
    private HashSet browserPackages = new HashSet(3);

    /**
     * Maps a package to a map from activity class to int[] category codes, covering browser-like
     * screens inside other apps. filterCategories checks each code against the stored category
     * flag string.
     */
    private HashMap embeddedBrowserParams = new HashMap(5);
    /**
     * Maps a package to a map from activity class to another package. The rule of that target
     * package decides the screen in redirectPackageFor and blackActivitiesFor.
     */
    private HashMap redirectMap = new HashMap(1);

    /**
     * Maps a package to the activity classes that remain subject to rules even when the package is
     * a home app.
     */
    private HashMap searchActivities = new HashMap(1);

    /**
     * Maps a package to in-app browser classes that wait for an accessibility URL before blocking.
     * It is filled only in isDocomoBuild.
     */
    private HashMap lineBrowserActivities = new HashMap(1);

    /**
     * Decider set from outside through setPendingBlock or setBlockTarget. When it accepts the
     * current activity, the loop normally leaves that activity to it.
     */
    private BlockDecider pendingBlock = null;
    /**
     * Parked by setDeferredBlock until restoreDeferredBlock moves it into pendingBlock.
     */
    private BlockDecider deferredBlock = null;
    /**
     * Bit mask that resetBlockState tests against blockFlags on screen off. The field is public
     * and mutable, so each screen off uses whatever value it holds at that moment.
     */
    public static int pendingBlockFlag = 1;
    /**
     * Flags passed with the last setBlockTarget. Only isNfpBuild records them; in any other build
     * the field keeps its initial 0.
     */
    private int blockFlags = 0;

    // Status management
    private boolean blockingActive = false;
    /**
     * A value of -1 means no countdown. A screen off sets it to 10000, and the loop subtracts each
     * sleep from it; below 1 the loop either ends the thread (screen still off) or re-arms the
     * screen-off receiver.
     */
    private int countdownMs = -1;
    /**
     * Handed to RatingScheduler.onBlockEvent and then set back to false on every evaluated pass,
     * under lock.
     */
    private Boolean pendingFlag = false;
    /**
     * Set by signalBusy from any thread and consumed by the next poll. It makes status 0 and
     * status 1 events be evaluated.
     */
    private Boolean busy = false;
    /**
     * The event-source read, the test of busy and the clearing of busy happen inside one lock, so
     * a signalBusy lands either before the read (and is seen) or after the clear (and is kept for
     * the next poll).
     */
    private Object lock = new Object();

    private PackageManager packageManager;

    /**
     * Index into deviceModeNames, from 0 to 5, chosen in the constructor.
     */
    private int deviceMode;
    /**
     * Source of the foreground activity on every poll. Its concrete class follows deviceMode.
     */
    private ActivityChecker eventSource;
    /**
     * Device-admin checks. isDocomoBuild calls checkBlock, and isNfpBuild calls
     * shouldActivateAdmin.
     */
    private DeviceAdminBlocker settingsMonitor;
    /**
     * Can stay null on some build and SDK paths. In that case the loop only requires a non-null
     * activity and does not consult a screen check.
     */
    private BaseBlocker screenMonitor;
    private BaseBlocker powerMonitor;
    private BaseBlocker bgMonitor;
    /**
     * Schedule-based blocking. Its isBlocked result becomes blockingActive on every evaluated
     * poll.
     */
    private ScheduleBlocker timer;
    /**
     * Provides the home-app test and goHome for stopResident. On Q and above with
     * secondary-display support it is a SecondaryDisplayLauncher.
     */
    private HomeAppChecker residentController;

    /**
     * Settings action used when leaving a blocked settings screen outside isDocomoBuild. It is
     * assigned only in isNfpBuild.
     */
    private String settingsAction;
    private static AppWatcher instance = null;

    /**
     * Order matters here. packageManager must be set before loadPackageLists runs, and the
     * model-specific interval override at the end must come after the mode 0 interval change so
     * that it wins.
     */
    private AppWatcher() {
        this.appRecords = new AppDatabase(this.context);
        this.packageManager = this.context.getPackageManager();
        this.safeMode = packageManager.isSafeMode();

        UiModeManager umm = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A television UI in isDocomoBuild gets mode 5: a fixed activity checker, a no-op admin
        // blocker and unrestricted screen and background monitors.
        if (BuildVariant.isDocomoBuild() && umm.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            deviceMode = 5;
            eventSource = new FixedActivityChecker(context);
            settingsMonitor = new NoopDeviceAdminBlocker(context);
            screenMonitor = new UnrestrictedBlocker(context);
            bgMonitor = new UnrestrictedBlocker(context);
        } else {
            settingsMonitor = new DeviceAdminBlocker(context);

            if (BuildVariant.isDocomoBuild()) {
                screenMonitor = new UsageStatsBlocker(context);
            }

            // On Q and above, isNfpBuild takes mode 4 only on the listed models and every other
            // device takes mode 3. deviceMode starts at 0, so the next test sees 4 only after a
            // model match.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (BuildVariant.isNfpBuild()) {
                    if (Arrays.asList("SM-S938Z", "SM-S931Z", "SM-A253Z", "SM-APD", "SM-F966Z", "SM-F766Z").contains(Build.MODEL)) {
                        deviceMode = 4;
                    }
                }

                if (deviceMode == 4) {
                    eventSource = new ForegroundUsageFilter(context);
                } else {
                    deviceMode = 3;
                    eventSource = new QueuedUsageFilter(context);
                }

                // On Q and above, isDocomoBuild adds a ScreenStateMonitor as its power monitor,
                // while isNfpBuild gets a UsageStatsBlocker as its screen monitor instead.
                if (BuildVariant.isDocomoBuild()) {
                    powerMonitor = new ScreenStateMonitor(context);
                } else if (BuildVariant.isNfpBuild()) {
                    screenMonitor = new UsageStatsBlocker(context);
                }
            } else if (BuildVariant.isDocomoBuild() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                deviceMode = 2;
                eventSource = new UsageEventsActivityChecker(context);
            } else if (BuildVariant.isNfpBuild() && Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                deviceMode = 2;
                eventSource = new UsageEventsActivityChecker(context);
                screenMonitor = new UsageStatsBlocker(context);
            } else if (BuildVariant.isDocomoBuild()) {
                deviceMode = 1;
                eventSource = new UsageStatsActivityChecker(context);
            } else if (BuildVariant.isNfpBuild()) {
                deviceMode = 0;
                eventSource = new ActivityChecker(context);

                // Only N through O_MR1 reach this point, because P and Q and above were handled
                // earlier. Polling is faster on these versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    activeIntervalMs = 200;
                    idleIntervalMs = 100;
                }
            }

            // bgMonitor is assigned only on isDocomoBuild paths. Its priority decides whether the
            // loop waits for an accessibility URL.
            if (BuildVariant.isDocomoBuild()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    bgMonitor = new AccessibilityBlocker(context);
                } else {
                    bgMonitor = new UnrestrictedBlocker(context);
                }
            }
        }

        // In isDocomoBuild, a plain BaseBlocker fills in when the Q branch set no power monitor;
        // otherwise isNfpBuild gets an unrestricted one.
        if (BuildVariant.isDocomoBuild() && powerMonitor == null) {
            powerMonitor = new BaseBlocker(context);
        } else if (BuildVariant.isNfpBuild()) {
            powerMonitor = new UnrestrictedBlocker(context);
        }

        // Devices able to host activities on secondary displays on Q and above get a controller
        // aware of those displays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_ACTIVITIES_ON_SECONDARY_DISPLAYS)) {
            residentController = new SecondaryDisplayLauncher(context);
        } else {
            residentController = new HomeAppChecker(context);
        }

        timer = new ScheduleBlocker();

        loadPackageLists();

        // This model keeps its own intervals whatever branch ran above.
        if ("PC-TE507FAW".equals(Build.MODEL)) {
            activeIntervalMs = 300;
            idleIntervalMs = 100;
        }
    }

    /**
     * Builds the single instance on first use. The method is synchronized so two threads cannot
     * each construct one.
     */
    public static synchronized AppWatcher getInstance() {
        if (instance == null)
            instance = new AppWatcher();
        return instance;
    }

    /**
     * Returns the stored app_db_flag value unchanged, because updateFlags skips the write when
     * given 0.
     */
    public int getFlags() {
        return updateFlags(0);
    }

    /**
     * Permission warnings exist only in isDocomoBuild. There they follow the permission_check
     * preference, which defaults to false.
     */
    private boolean isPermissionCheckEnabled() {
        if (!BuildVariant.isDocomoBuild()) {
            return false;
        }
        return PreferenceManager.getDefaultSharedPreferences(AppState.appContext).getBoolean("permission_check", false);
    }

    /**
     * Builds other than isNfpBuild count as provisioned. A missing DEVICE_PROVISIONED setting is
     * logged and treated as provisioned.
     */
    private boolean isProvisioned() {
        if (!BuildVariant.isNfpBuild()) {
            return true;
        }

        boolean isProvisioned = true;

        int deviceProvisioned = 0;
        try {
            deviceProvisioned = Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED);
        } catch (Settings.SettingNotFoundException sne) {
            Log.e("AppWatchThread", "provisioned check error");
            deviceProvisioned = 1;
        }

        if (deviceProvisioned != 1) { // not Provisioned
            isProvisioned = false;
        }
        // The first provisioned result while the provisioned preference is still 0 triggers
        // notifyLicenseProvider once. Storing 1 afterwards keeps later calls from repeating it.
        if (isProvisioned && (PreferenceManager.getDefaultSharedPreferences(context).getInt("provisioned", 0) == 0)) {
            AppUtil.notifyLicenseProvider();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("provisioned", 1).apply();
        }

        return isProvisioned;
    }

    /**
     * Bit 2 waits for the app-list upload; builds without the app list have nothing to wait for,
     * so updateBlockState clears it there.
     */
    private boolean isExemptFromBlocking() {
        return !BuildVariant.isApplistSupported();
    }

    // 設定アプリのうち、ブロック対象の画面かを判定します。
    private boolean isSettingsTarget(ActivityChecker.ActivityInfo2 activity) {
        // Example: a class listed in settingsActivities inside an installed settings package
        // passes, while any other class of that package is a target.
        if (settingsPackages.contains(activity.packageName) && !settingsActivities.contains(activity.className)) {
            return true;
        }

        // The NFP-only entry is matched by class name regardless of its package.
        if (BuildVariant.isNfpBuild() && nfpActivities.contains(activity.className)) {
            return true;
        }

        return false;
    }

    private boolean isSearchActivity(ActivityChecker.ActivityInfo2 activity) {
        // Both package and class must match exactly. A package with no entry returns false before
        // the cast is reached.
        return searchActivities.containsKey(activity.packageName)
                 && ((HashSet)searchActivities.get(activity.packageName)).contains(activity.className);
    }

    private boolean isLineBrowser(ActivityChecker.ActivityInfo2 activity) {
        // Outside isDocomoBuild this map stays empty, so the result is false there.
        return lineBrowserActivities.containsKey(activity.packageName)
                && ((HashSet)lineBrowserActivities.get(activity.packageName)).contains(activity.className);
    }

    /**
     * Same lookup as isLineBrowser, for callers that hold package and class as separate strings.
     */
    public boolean isLineBrowserActivity(String packageName, String className) {
        return lineBrowserActivities.containsKey(packageName)
                && ((HashSet)lineBrowserActivities.get(packageName)).contains(className);
    }

    // jp.naver.line.android.activity.iab.InAppBrowserActivityのみブロックする
    private boolean isLineIabBlockEvent(ActivityChecker.ActivityInfo2 activity, int action) {
        // Only the in-app browser class of this package qualifies. Action 10, meaning the URL is
        // already known, is excluded so that block can proceed.
        return activity.packageName.equals("jp.naver.line.android")
                && (activity.className.equals("jp.naver.line.android.activity.iab.InAppBrowserActivity"))
                && (action != 10)
                ;
    }

    /**
     * Starts the poll thread once. It returns without starting on two listed models, when
     * ResidentService is not running, or when a thread already exists.
     */
    public synchronized void startWatching(int rebootFlag) {
        if (BuildVariant.isNfpBuild()) {
            if ("SBM204SH".equals(Build.MODEL) || "401SH".equals(Build.MODEL)) return;
        }

        if (!ResidentService.isRunning()) { return; }

        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

        // With the screen off nothing starts; a screen-on receiver is registered only when
        // rebootFlag is 1.
        if (!pm.isScreenOn()) {
            if (rebootFlag == 1) {
                registerScreenOnReceiver();
            }
            return;
        }
        // watchThread is cleared only when the loop exits, so this test prevents a second loop
        // from starting.
        if (watchThread != null) return;

        // The screen-off receiver is registered before the thread starts, so a screen off during
        // start-up still stops the loop.
        registerScreenOffReceiver();

        // Each pass sleeps, advances the countdowns, reads the foreground activity and, when
        // needed, derives and launches a decision. Inside the loop, continue skips the post-block
        // bookkeeping, break handled jumps to starting the 30-second window, and a plain break
        // ends the thread.
        watchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Until the device is provisioned, each iteration only re-checks provisioning.
                int sleepDuration = activeIntervalMs;
                // Checked once here; while it is false, every pass does nothing but check it
                // again.
                boolean provisioned = isProvisioned();
                // Local to this thread; it receives each activity that gets past the monitor
                // checks.
                RatingScheduler ratingScheduler = new RatingScheduler(appRecords);

                // The event source runs only for the life of this loop and is stopped once the
                // loop exits.
                eventSource.start();
                AccessibilityBlockService.enableBlocking(true);

                // Milliseconds left in the window after a handled event, during which status-1
                // events are still evaluated. A value of -1 means no window is open.
                int blockCountdown = -1;
                // NFP: 画面監視が通らなかった場合、status > 1 の検出まで保留する
                boolean screenMonitorTimedOut = false;
                boolean needUpdate = false;

                while (true) {
                    // sleepDuration is 0 only after a flagged activity. That pass runs at once and
                    // puts the interval back to activeIntervalMs without advancing any countdown.
                    if (sleepDuration > 0) {
                        AppUtil.sleepQuietly(sleepDuration);

                        // Example with 500 ms polls: 10000 needs 20 passes. If the screen is still
                        // off by then, countdownMs is set to 0, a screen-on receiver is registered
                        // and the thread ends. If the screen is back on, the screen-off receiver
                        // is armed again.
                        if (countdownMs > 0) {
                            countdownMs = countdownMs - sleepDuration;
                            if (countdownMs < 1) {
                                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                                if (!powerManager.isScreenOn()) {
                                    countdownMs = 0;
                                    registerScreenOnReceiver();
                                    break;
                                }
                                registerScreenOffReceiver();
                                countdownMs = -1;
                            }
                        }

                        // When the 30000 ms window runs out, polling leaves idleIntervalMs and
                        // returns to the normal interval.
                        if (blockCountdown > 0) {
                            blockCountdown -= sleepDuration;
                            if (blockCountdown < 1) {
                                if (DebugConfig.enabled) Log.d("AppWatchThread", "Blocking end!");
                                sleepDuration = activeIntervalMs;
                            }
                        }

                        // Time spent waiting for an accessibility URL is measured in sleep
                        // durations, not wall-clock time.
                        if (BuildVariant.isDocomoBuild() && waitingForUrl) {
                            urlWaitMs = urlWaitMs + sleepDuration;
                        }
                    } else {
                        sleepDuration = activeIntervalMs;
                    }

                    // The loop ends as soon as authentication is lost or the resident service
                    // stops.
                    if (!AppUtil.isAuthenticated() || !ResidentService.isRunning()) break;

                    // A false result from the power monitor skips the whole pass, before
                    // provisioning or the event source is consulted.
                    if (!powerMonitor.checkTimeout(sleepDuration)) {
                        continue;
                    }
                    if (!provisioned) {
                        provisioned = isProvisioned();
                        continue;
                    }

                    ActivityChecker.ActivityInfo2 activity;
                    synchronized (lock) {
                        activity = eventSource.getCurrentActivity(sleepDuration);
                        if (activity != null) {
                            // Status 0 is evaluated only when busy is set, status 1 also during
                            // the post-block window, and status 2 (a change) always. Any other
                            // status keeps the previous pass's needUpdate.
                            switch (activity.status) {
                                case 0:
                                    needUpdate = busy;
                                    break;
                                case 1:
                                    needUpdate = (blockCountdown > 0 || busy);
                                    break;
                                case 2:
                                    lastChangedPackage = activity.packageName;
                                    needUpdate = true;
                                    break;
                            }
                        } else {
                            needUpdate = false;
                        }

                        busy = false;
                    }

                    // A status above 1 bypasses the screen monitor and clears the latch. Otherwise
                    // the monitor is asked; in isNfpBuild its first failure latches
                    // screenMonitorTimedOut, and passes are skipped while the latch holds, when
                    // the activity is null, or in isDocomoBuild when the check failed.
                    if (screenMonitor != null) {
                        if (activity != null && activity.status > 1) {
                            if (screenMonitorTimedOut) {
                                screenMonitorTimedOut = false;
                            }
                        } else {
                            boolean screenChecked = screenMonitor.checkTimeout(sleepDuration);
                            if (BuildVariant.isNfpBuild() && !screenChecked && !screenMonitorTimedOut) {
                                screenMonitorTimedOut = true;
                            }

                            if (BuildVariant.isDocomoBuild() && !screenChecked || activity == null || screenMonitorTimedOut) {
                                continue;
                            }
                        }
                    } else if (activity == null) {
                        // Without a screen monitor, only a missing activity skips the pass.
                        continue;
                    }
                    // Set to 1 when the external decider accepts this activity. The decision path
                    // then stops, unless this is not isNfpBuild and schedule blocking is active.
                    int forcedActionCode = 0;
                    if (pendingBlock != null) {
                        if (pendingBlock.decide(activity.packageName, activity.className)) {
                            forcedActionCode = 1;
                        } else {
                            // In isDocomoBuild a decider that rejects the activity is dropped and
                            // a re-check is signalled. isNfpBuild keeps the decider.
                            if (BuildVariant.isDocomoBuild()) {
                                setPendingBlock(null);
                                signalBusy();
                            }
                        }
                    }

                    // The previous schedule state lets a switch into blocking force an evaluation
                    // even for a status 0 event.
                    boolean blockedNow = blockingActive;
                    blockingActive = timer.isBlocked(sleepDuration, activity.packageName);

                    if (blockingActive && (!blockedNow || activity.status >= 1)) {
                        // ScheduleBlocker blocks !
                        needUpdate = true;
                    }
                    synchronized (lock) {
                        // Each pass that reached this point reports to the rating scheduler,
                        // whether or not a decision follows.
                        ratingScheduler.onBlockEvent(sleepDuration, activity.className, pendingFlag);
                        pendingFlag = false;
                    }
                    // Keeps forcing evaluation while the URL wait is open, so each poll can pick
                    // up the URL.
                    if (BuildVariant.isDocomoBuild() && waitingForUrl) {
                        needUpdate = true;  // block(show warning) until finding url by accessibility
                    }

                    // A flagged activity makes the next pass run without sleeping.
                    if (activity.flagged) {
                        sleepDuration = 0;
                    }
                    if (needUpdate) {
                        handled: {
                            // A checkBlock result of 1 opens the force-admin screen and 2 sends
                            // the user home through the resident controller. Either way the event
                            // source is reset and the post-block window starts.
                            if (BuildVariant.isDocomoBuild()) {
                                int admAction = settingsMonitor.checkBlock(activity.packageName, activity.className);
                                if (admAction == 1) {
                                    Intent adminIntent = new Intent(context, ForceAddDeviceAdminActivity.class).setFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivityOnDisplays(adminIntent);

                                    eventSource.reset();
                                    sleepDuration = idleIntervalMs;
                                    break handled;
                                }
                                if (admAction == 2) {
                                    AppWatcher.getInstance().stopResident();
                                    eventSource.reset();
                                    sleepDuration = idleIntervalMs;
                                    break handled;
                                }
                            } else if (BuildVariant.isNfpBuild()
                                    && settingsMonitor.shouldActivateAdmin(activity.packageName, activity.className)) {
                                Intent msgIntent = new Intent(context, ForceDialogActivity.class);
                                msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                msgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(msgIntent);
                                eventSource.reset();
                                sleepDuration = idleIntervalMs;
                                break handled;
                            }

                            if ((forcedActionCode != 0)
                               && (BuildVariant.isNfpBuild() || !blockingActive)
                               ){
                                continue;
                            }

                            // Evaluation needs at least one reason: schedule blocking, the app
                            // blacklist (useProcessBlock, default on), system protection (default
                            // on) or the permission check. isDocomoBuild also stops whenever
                            // AppState.status is non-zero.
                            boolean isAppBlacklist = SettingsStore.filterStore.getInt(FilterSettings.useProcessBlock, 1) == 1;
                            boolean isSystemProtect = (SettingsStore.commonStore.getInt(CommonSettings.useSystemProtectKey, 1) == 1);
                            boolean isPermissionCheck = isPermissionCheckEnabled();
                            boolean forbiddenOperation = (BuildVariant.isDocomoBuild() && (AppState.status != 0));
                            if ((!(blockingActive || isAppBlacklist || isSystemProtect || isPermissionCheck))
                                    || forbiddenOperation
                              ) {
                                continue;
                            }

                            // The user is first sent to a neutral settings page, and this app's
                            // own settings screen is then opened on top of it. In isDocomoBuild,
                            // screens under the applications settings return to the details page
                            // of the same package.
                            if (isSystemProtect && isSettingsTarget(activity)) {
                                if (DebugConfig.enabled) { Log.d("AppWatchThread", "SettingApp start blocking !!"); }
                                Intent settingsIntent;
                                if (BuildVariant.isDocomoBuild()) {
                                    String className = activity.className;
                                    if (className.startsWith("com.android.settings.applications")) {
                                        settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + activity.packageName));
                                    } else {
                                        settingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                                    }
                                } else {
                                    settingsIntent = new Intent(settingsAction);
                                }
                                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                context.startActivity(settingsIntent);

                                if (BuildVariant.isDocomoBuild()) {
                                    settingsIntent = new Intent(context, MainPreference.class);
                                } else if (BuildVariant.isNfpBuild()) {
                                    if (isSpecialModel()) {
                                        settingsIntent = new Intent(context, NfpSettingsActivity.class);
                                    } else {
                                        settingsIntent = new Intent(context, SettingsActivity.class);
                                    }
                                }
                                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivityOnDisplays(settingsIntent);

                            } else {
                                // A package missing from the rule store gets a rule built on the
                                // spot. Title is the package and summary its label; mode is 5 when
                                // the package info was found, with 0x10 added for system apps, and
                                // 2 when the lookup failed. An empty label falls back to the
                                // package name.
                                BlockRule rule = appRecords.findApp(activity.packageName);
                                if (rule == null) {
                                    rule = new BlockRule ();
                                    rule.title = activity.packageName;
                                    PackageInfo pInfo = null;
                                    try {
                                        pInfo = packageManager.getPackageInfo(activity.packageName, 0);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    if (pInfo != null && pInfo.applicationInfo != null) {
                                        rule.summary = packageManager.getApplicationLabel(pInfo.applicationInfo).toString();
                                        if ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                                            rule.flags |= 0x10L;
                                        }
                                        rule.mode = 5;

                                    } else {
                                        rule.mode = 2;
                                    }
                                    if (rule.summary == null || rule.summary.length() < 1)
                                        rule.summary = rule.title;
                                }
                                // The action starts as the rule's mode and the branches below may
                                // override it. Action 2 never opens the block screen; it leads
                                // only to a permission warning or to nothing.
                                int action = rule.mode;
                                // 権限確認の警告を出せる対象か
                                boolean permissionTarget;
                                // Home apps pass without a warning unless the screen is a listed
                                // search activity. The default dialer also passes but can still
                                // get a permission warning.
                                if (residentController.isHomeApp(activity.packageName) && !isSearchActivity(activity)) {
                                    permissionTarget = false;
                                    action = 2;
                                } else if (activity.packageName.equals(PackageResolver.getDefaultDialerPackage(context))) {
                                    permissionTarget = true;
                                    action = 2;
                                } else if (isSystemProtect && (rule.hasPrivacyCode() || uninstallActivities.contains(activity.className))) {
                                    action = 4;
                                    permissionTarget = true;
                                } else {
                                    // Allow-listed packages or classes, and rules with a system
                                    // code, skip all handling, including the permission warning
                                    // and the post-block window.
                                    if (rule.hasSystemCode() || allowedPackages.contains(activity.packageName) || allowedActivities.contains(activity.className)) {
                                        continue;
                                    }
                                    permissionTarget = true;
                                    // While the schedule is active, a rule that shouldBlock
                                    // becomes action 1. With the blacklist off everything else
                                    // becomes 2; otherwise the stored mode stands.
                                    if (blockingActive && rule.shouldBlock()) {
                                        action = 1;
                                    } else if (!isAppBlacklist) {
                                        action = 2;
                                    }
                                }
                                int[] blockedCategories = null;
                                // Refines mode 3 by category. A device code or no enabled category
                                // gives 2, and at least one enabled code keeps 3 with those codes.
                                // An unrestricted rule (empty array) gives 6 for non-system apps
                                // and 2 for system apps.
                                if (action == 3) {
                                    do {
                                        if (rule.hasDeviceCode()) {
                                            action = 2;
                                            break;
                                        }
                                        blockedCategories = categoriesOfApp(rule);
                                        if (blockedCategories == null) {
                                            action = 2;
                                            break;
                                        }
                                        if (blockedCategories.length > 0) {
                                            break;
                                        }
                                        if ((rule.flags & 0x10L) == 0) {
                                            action = 6;
                                            break;
                                        }
                                        action = 2;
                                    } while (false);
                                }

                                // Mode 5 does not apply to apps marked with the 0x10 system flag.
                                if (action == 5 && (rule.flags & 0x10L) == 0x10L) {
                                    action = 2;
                                }

                                // Example: mode 3 whose only enabled code is 62 becomes 8. A mode
                                // 0 rule with a browser code also becomes 8.
                                if (action == 3 ? isBrowserCategory(blockedCategories) : action == 0 && rule.hasBrowserCode()) {
                                    action = 8;
                                }

                                String browserPackage;
                                // Sub-screens of allowed apps are checked only under the
                                // blacklist. A redirect target with mode 0 gives action 9 with
                                // that target's summary, and one with mode 2 returns an empty
                                // string and keeps 2. With no redirect, an enabled in-app browser
                                // category gives action 7.
                                if (isAppBlacklist && action == 2) {
                                    browserPackage = redirectPackageFor(activity);
                                    if (browserPackage == null) {
                                        blockedCategories = categoriesForEventOf(activity);
                                        if (blockedCategories != null) {
                                            action = 7;
                                        }
                                    } else if (!browserPackage.isEmpty()) {
                                        action = 9;
                                    }
                                } else {
                                    browserPackage = null;
                                }

                                String urlText;
                                // In isDocomoBuild, action 7 on the registered in-app browser
                                // class waits for the accessibility service when bgMonitorState is
                                // 2. The first such pass starts the wait at shortIntervalMs; a
                                // non-empty URL ends the wait and upgrades the action to 10.
                                if (BuildVariant.isDocomoBuild()) {
                                    if (action == 7 && isLineBrowser(activity)) {
                                        urlText = "";
                                        if (bgMonitorState() == 2) {
                                            if (!waitingForUrl) {
                                                waitingForUrl = true;
                                                urlWaitMs = 0;
                                                sleepDuration = shortIntervalMs;
                                            }
                                            urlText = AccessibilityBlockService.takeLastUrl();
                                            if (!urlText.isEmpty()) {
                                                waitingForUrl = false;
                                                action = 10;
                                            }
                                        }
                                    } else {
                                        urlText = null;
                                    }

                                    // While waiting, passes under 1000 ms skip without blocking.
                                    // After that the wait is dropped and the block goes ahead as
                                    // action 7 with an empty URL.
                                    if (waitingForUrl) {
                                        if (urlWaitMs < 1000) {
                                            continue;
                                        }
                                        waitingForUrl = false;
                                        Log.d("AppWatchThread", "URL could not detect in time. Hierarchy may have changed.");
                                    }

                                    // A status-2 event of that in-app browser class, other than
                                    // action 10, is not blocked on this pass. signalBusy forces a
                                    // re-check after quickIntervalMs, and leaving through handled
                                    // still starts the post-block window.
                                    if (isLineIabBlockEvent(activity, action) && activity.status == 2) {
                                        signalBusy();
                                        sleepDuration = quickIntervalMs;
                                        break handled;
                                    }
                                } else {
                                    urlText = null;
                                }

                                // Every action other than 2 opens the block screen, with the
                                // action code as its type.
                                if (action != 2) {
                                    if (DebugConfig.enabled) Log.d("AppWatchThread", String.format("DENY start blocking !! :%s", activity.className));
                                    startBlockActivity(rule, action, blockedCategories, browserPackage, urlText);
                                } else {
                                    // Action 2 shows the warning only in isDocomoBuild with the
                                    // check on, for a permission target outside systemUiPackages
                                    // whose rule is not enabled and has a flag bit outside mask
                                    // 0x1e. Example: flags 0x10 alone give 0 and no warning; flags
                                    // 0x21 keep 0x21 and warn.
                                    if (BuildVariant.isDocomoBuild() && isPermissionCheck && permissionTarget && !systemUiPackages.contains(activity.packageName)
                                            && !rule.enabled && ((rule.flags & ~0x1eL) != 0)) {
                                        Intent warnIntent = new Intent(context, PermissionWarningActivity.class)
                                                .setAction(Intent.ACTION_MAIN).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                                .putExtra("appId", rule.title)
                                                .putExtra("name", rule.summary)
                                                .putExtra("flag", rule.flags);
                                        // Lists the sub-screens that remain blocked, so the
                                        // warning can name them.
                                        if (isAppBlacklist) {
                                            String[] blackActivities = blackActivitiesFor(activity);
                                            if (blackActivities != null) {
                                                warnIntent.putExtra("blackActivity", blackActivities);
                                            }
                                        }

                                        startActivityOnDisplays(warnIntent);

                                        Log.i("AppWatchThread", String.format("check permission: %s", rule));
                                    } else {
                                        // Nothing was shown, so the event source is not reset and
                                        // no post-block window starts.
                                        continue;
                                    }
                                }
                            }

                            // Some isNfpBuild variants add a notification after every launched
                            // screen.
                            if (BuildVariant.isNfpBuild() && BuildVariant.isSpecialBuild()) {
                                NotificationHelper.showSpringboardNotification();
                            }

                            // Resetting the source makes the next poll report afresh after the
                            // screen this pass launched.
                            eventSource.reset();
                            sleepDuration = idleIntervalMs;
                        }
                        // Reached after any launch or break handled. It opens the 30-second window
                        // in which status-1 events are still evaluated.
                        blockCountdown = 30000;
                    }
                }

                // watchThread is cleared last, after the event source stops, so a later
                // startWatching can begin a new loop.
                if (BuildVariant.isDocomoBuild()) AccessibilityBlockService.enableBlocking(false);
                eventSource.stop();
                watchThread = null;
            }
        });

        watchThread.start();
    }

    /**
     * One-shot receiver. On first delivery it unregisters itself, arms the 10-second countdown
     * through resetBlockState and registers a screen-on receiver. The loop registers a new one
     * each time the countdown finds the screen on.
     */
    private void registerScreenOffReceiver() {
        BroadcastReceiver br = new BroadcastReceiver(){
            @Override
            public void onReceive(Context c, Intent broadcastIntent){
                try {
                    // Unregistering throws if the receiver is already gone; that exception is
                    // ignored.
                    c.unregisterReceiver(this);
                } catch(Exception e) {}

                resetBlockState();
                registerScreenOnReceiver();
                if (DebugConfig.enabled) {
                  Log.d("AppWatchThread", "screenOff...AppWatcher break!");
                }
            }
        };

        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        this.context.getApplicationContext().registerReceiver(br, filter);

        if (DebugConfig.enabled) {
            Log.d("AppWatchThread", "register screenOffReceiver");
        }
    }

    /**
     * One-shot receiver that restarts the resident service with argument 1. In isDocomoBuild with
     * AppState.verbose set, it first signals a re-check.
     */
    private void registerScreenOnReceiver() {
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                try {
                    c.unregisterReceiver(this);
                } catch(Exception e) {}

                if (BuildVariant.isDocomoBuild() && AppState.verbose) {
                    AppWatcher.getInstance().signalBusy();
                }

                ResidentService.startResidentService(c, 1);
            }
        };

        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(br, filter);

        if (DebugConfig.enabled) {
            Log.d("AppWatchThread", "register screenOnReceiver");
        }
    }


    /**
     * Fills every allow-list and activity map, once, from the constructor. Installed settings
     * packages also go into allowedPackages, so their rules never apply and system protection
     * alone governs them.
     */
    private void loadPackageLists() {
        allowedPackages.add("jp.co.obranix.business.ifilter.gpr");
        ArrayList dialerPackages = PackageResolver.getDialerPackages(context);
        // A null list of dialer packages adds nothing.
        if(dialerPackages != null) allowedPackages.addAll(dialerPackages);
        allowedPackages.add("com.android.contacts");
        allowedPackages.add("com.android.phone");
        allowedPackages.add("com.android.server.telecom");
        allowedPackages.add("com.android.incallui");
        allowedPackages.add("com.samsung.android.incallui");

        //緊急通報
        ArrayList phonePackages = PackageResolver.queryAppPackages(context, new Intent("android.intent.action.DIAL_EMERGENCY"), -1, true);
        // Packages that answer the emergency dial intent are allowed as well; a null result adds
        // nothing.
        if(phonePackages != null) allowedPackages.addAll(phonePackages);

        allowedActivities.add("com.google.android.finsky.activities.AppCrashProxy");
        allowedPackages.add("com.google.android.feedback");
        allowedPackages.add("android");
        // The installer list comes from the same static method that callers outside this class can
        // use.
        allowedPackages.addAll(Arrays.asList(systemInstallerPackages()));
        allowedActivities.add("com.google.android.vending.verifier.PackageVerificationActivity");
        allowedActivities.add("com.android.hotwordenrollment.okgoogle.EnrollmentActivity");
        allowedActivities.add("com.android.hotwordenrollment.xgoogle.EnrollmentActivity");

        String[] prebuiltSettings;
        if (BuildVariant.isDocomoBuild()) {
            prebuiltSettings = new String[]{
                    "com.android.settings",
                    "com.lge.settings.easy",
                    "com.lge.wifisettings",
                    "com.lge.bluetoothsetting",
                    "jp.kyocera.easysettings",
                    "com.sonyericsson.settings",
                    "com.android.settings.intelligence",
                    "com.google.android.settings.intelligence",
                    "com.samsung.android.secsoundpicker",
                    "com.samsung.android.app.telephonyui",
            };
        } else {
            prebuiltSettings = new String[]{
                    "com.android.settings",
                    "com.lge.settings.easy",
                    "com.lge.wifisettings",
                    "com.lge.bluetoothsetting",
                    "jp.kyocera.easysettings",
                    "com.sonyericsson.settings",
                    "com.android.settings.intelligence",
                    "com.google.android.settings.intelligence",
                    "com.huawei.android.hwouc",
                    "com.huawei.systemmanager",
                    "jp.kyocera.settings.nfp",
                    "com.google.android.tetheringentitlement",
                    "com.miui.misound",
                    "com.samsung.android.secsoundpicker",
                    "com.samsung.android.app.telephonyui",
            };
        }

        // インストールされている設定アプリだけを登録する
        for (String arg : prebuiltSettings) {
            // getApplicationInfo throws for packages that are not installed, so only installed
            // entries are kept.
            try {
                ApplicationInfo app = packageManager.getApplicationInfo(arg, 0);
                if(app != null) settingsPackages.add(arg);
            } catch (PackageManager.NameNotFoundException e) {}
        }
        allowedPackages.addAll(settingsPackages);

        // The secondary activity is registered only when its owning package is installed.
        if (BuildVariant.isNfpBuild()) {
            try {
                ApplicationInfo app = packageManager.getApplicationInfo("jp.co.sharp.android.nfphome", 0);
                if(app != null) nfpActivities.add("jp.co.sharp.android.nfphome.appstopmenu.SettingsListActivity");
            } catch (PackageManager.NameNotFoundException e) {}
        }

        allowedActivities.add("com.google.android.location.ConfirmAlertActivity");
        allowedActivities.add("com.android.systemui.settings.BrightnessDialog");

        if (BuildVariant.isNfpBuild()) {
            allowedActivities.add("com.android.systemui.settings.brightness.BrightnessDialog");
            allowedActivities.add("com.google.android.apps.soundpicker.activity.GalleryActivity");
            allowedActivities.add("com.google.android.apps.soundpicker.activity.PickerActivity");

            allowedActivities.add("jp.co.lim.android.bpkiller.BPKiller");
        }

        if (BuildVariant.isDocomoBuild()) {
          allowedPackages.add("com.nttdocomo.android.areamail");
          allowedPackages.add("jp.co.nttdocomo.lcsapp");
          allowedPackages.add("jp.co.nttdocomo.lcsappsub");
          allowedPackages.add("jp.co.nttdocomo.saigaiban");
          allowedPackages.add("com.au.android.safetynavi.client");
          allowedPackages.add("com.kddi.disasterapp");
          allowedPackages.add("com.kddi.android.otegaruichikensaku");
        }

        allowedPackages.add("jp.softbank.mb.appfilter");
        allowedPackages.add("jp.softbank.mb.dmb");
        allowedPackages.add("jp.softbank.mb.cbm");
        allowedPackages.add("com.motorola.cmas");
        allowedPackages.add("jp.softbank.mb.cbrl");
        allowedPackages.add("com.android.cellbroadcastreceiver");
        allowedPackages.add("jp.softbank.mb.ichinaviclt");

        if (BuildVariant.isNfpBuild()) {
            allowedPackages.add("com.google.android.setupwizard");
            allowedPackages.add("com.google.android.gsf.login");
            allowedPackages.add("jp.softbank.mb.setupwizard");

            allowedPackages.add("jp.softbank.carrierprofilesetting");
            allowedPackages.add("jp.softbank.mobileid.installer");
            allowedPackages.add("jp.softbank.spkids.kidswallpaper");
            allowedPackages.add("jp.softbank.spkids.kidshome");
            allowedPackages.add("com.sprint.w.installer");
            allowedPackages.add("jp.kyocera.start.setupwizard");
            if ("404SC".equals(Build.MODEL)) {
                allowedPackages.add("com.samsung.android.scloud.backup");
                allowedPackages.add("com.samsung.android.voicewak");
                allowedPackages.add("com.osp.app.signin");
                allowedPackages.add("com.sec.knox.knoxsetupwizardclient");
                allowedPackages.add("com.samsung.android.fingerprint.service");
            }
            if (DeviceSettings.isNpDevice()) {
                allowedPackages.add("com.android.documentsui");
                allowedPackages.add("jp.kyocera.afp2ndlauncher");
                allowedActivities.add("com.android.systemui.statusbar.NotificationActivity");
                allowedActivities.add("com.android.systemui.recents.RecentsActivity");
                browserPackages.add("com.android.browser");
                browserPackages.add("jp.kyocera.browser.menu");
                browserPackages.add("jp.kyocera.vbookmark");
            }
            // Prefers the vendor settings action and falls back to ACTION_SETTINGS when no
            // activity resolves it.
            settingsAction = "jp.kyocera.settings.nfp.SETTINGS";
            Intent setIntent = new Intent(settingsAction);
            if (setIntent.resolveActivity(packageManager) == null) {
                settingsAction = android.provider.Settings.ACTION_SETTINGS;
            }

            allowedPackages.add("jp.softbank.mb.aphome");
            allowedPackages.add("jp.softbank.mb.aphome.fwd");
            allowedPackages.add("com.lge.secondlauncher");
            allowedPackages.add("com.google.android.cellbroadcastreceiver");
        }

        uninstallActivities.add("com.android.packageinstaller.UninstallerActivity");
        uninstallActivities.add("com.android.packageinstaller.UninstallAppProgress");

        if (BuildVariant.isDocomoBuild()) {
          uninstallActivities.add("com.android.packageinstaller.permission.ui.ManagePermissionsActivity");
        }
        // The long list of usable settings screens applies to isDocomoBuild and to every model
        // except isSpecialModel; the dialog entries after this block apply to all.
        if (BuildVariant.isDocomoBuild() || !isSpecialModel()) {
            settingsActivities.add("com.android.settings.Settings$WifiSettingsActivity");
            settingsActivities.add("com.android.settings.wifi.WifiPickerActivity");
            settingsActivities.add("com.android.settings.wifi.WifiSetupActivity");
            settingsActivities.add("com.android.settings.wifi.WifiSecSetupActivity");
            settingsActivities.add("com.android.settings.SubSettings$SavedAccessPointsSubSettings");
            settingsActivities.add("com.android.settings.Settings$WifiP2pSettingsActivity");
            settingsActivities.add("com.lge.wifisettings.activity.WifiSettingsActivity");
            settingsActivities.add("com.android.settings.Settings$WifiSettings2Activity");
            settingsActivities.add("com.android.settings.wifi.RakurakuWifiSettings.RakurakuWifiKlausSettings");
            settingsActivities.add("com.android.settings.wifi.KlausAdvancedWifiSettings");
            settingsActivities.add("com.android.settings.wifi.KlausAdvancedWifiSettings1");
            settingsActivities.add("com.android.settings.wifi.KlausAdvancedWifiSettings3");
            settingsActivities.add("com.android.settings.wifi.KlausWifiNetworkInfoRegistActivity");
            if (BuildVariant.isNfpBuild()) {
                settingsActivities.add("com.android.settings.Settings$NetworkProviderSettingsActivity");
            }
            settingsActivities.add("com.android.settings.Settings$BluetoothSettingsActivity");
            settingsActivities.add("com.android.settings.Settings$ConnectedDeviceDashboardActivity");
            settingsActivities.add("com.lge.bluetoothsetting.LGBluetoothSettingActivity");
            settingsActivities.add("com.android.settings.Settings$ZBluetoothSettingsActivity");
            settingsActivities.add("com.android.settings.bluetooth.KlausBluetoothSettingsActivity");
            settingsActivities.add("com.android.settings.bluetooth.KlausBluetoothPairingDialog");
            settingsActivities.add("com.android.settings.bluetooth.KlausConfirmActivity");
            settingsActivities.add("com.android.settings.Settings$WirelessSettingsActivity");
            settingsActivities.add("com.android.settings.Settings$NetworkDashboardActivity");
            settingsActivities.add("com.android.settings.Settings$TetherNetworkSettingsActivity");
            settingsActivities.add("com.android.settings.Settings$TetherSettingsActivity");
            settingsActivities.add("com.android.settings.TetherProvisioningActivity");
            settingsActivities.add("com.android.settings.Settings$MobileDataUsageListActivity");
            settingsActivities.add("com.android.settings.network.telephony.MobileNetworkActivity");
            settingsActivities.add("com.android.phone.MobileNetworkSettings");
            settingsActivities.add("com.lge.wifisettings.activity.TetherSettingsActivity");
            settingsActivities.add("com.android.settings.Settings$MobileNetworkActivity");
            settingsActivities.add("com.android.settings.KlausMobileNetworkActivity");
            settingsActivities.add("com.android.settings.KlausNetworkSettingsActivity");
            settingsActivities.add("com.android.settings.KlausTetherSettings");
            settingsActivities.add("com.android.settings.Settings$MobileNetworkListActivity");
            settingsActivities.add("com.android.settings.wifi.KlausWifiApSettingsActivity");
            settingsActivities.add("com.android.settings.wifi.KlausWifiApSettingsSelectSecurityActivity");
            settingsActivities.add("com.android.settings.Settings$ConnectionsSettingsActivity");
            if (BuildVariant.isNfpBuild()) {
                settingsActivities.add("com.android.settings.network.TetherProvisioningActivity");
                settingsActivities.add("com.google.android.tetheringentitlement.CarrierEntitlementActivity");
                settingsActivities.add("com.android.settings.wifi.dpp.WifiDppConfiguratorActivity");
            }

            settingsActivities.add("com.samsung.android.app.telephonyui.netsettings.ui.NetSettingsActivity");

            settingsActivities.add("com.android.settings.ApnSettings");
            settingsActivities.add("com.android.settings.Settings$ApnSettingsActivity");
            settingsActivities.add("com.android.settings.ApnEditor");
            settingsActivities.add("com.android.settings.Settings$ApnEditorActivity");

            settingsActivities.add("com.android.settings.Settings$DisplaySettingsActivity");
            settingsActivities.add("com.android.settings.Settings$WallpaperSettingsActivity");
            settingsActivities.add("com.android.settings.KlausDisplaySettings");
            settingsActivities.add("com.android.settings.KlausAutoDimmerSettings");
            settingsActivities.add("com.android.settings.KlausAutoDimmerBrightness");
            settingsActivities.add("com.android.settings.KlausScreenTimeoutSettingsActivity");
            settingsActivities.add("com.android.settings.KlausFontSizeSettings");
            if (BuildVariant.isNfpBuild()) {
                settingsActivities.add("com.android.settings.Settings$ColorFontSizeSettingsActivity");
                settingsActivities.add("com.android.settings.Settings$PageLayoutActivity");
            }

            settingsActivities.add("com.android.settings.Settings$SoundSettingsActivity");
            settingsActivities.add("com.android.settings.Settings$RingtonePickerActivity");
            settingsActivities.add("com.android.settings.Settings$LGEVolumeActivity");
            settingsActivities.add("com.android.settings.Settings$SimpleSoundSettingsActivity");
            settingsActivities.add("com.android.settings.KlausSoundVibSettingsActivity");
            settingsActivities.add("com.android.settings.RingVolumeSettingsKlaus");
            settingsActivities.add("com.android.settings.AutoVolumeKlausSetting");
            settingsActivities.add("com.android.settings.MediaSoundKlausSetting");
            settingsActivities.add("com.android.settings.KlausNotiSoundSettingsActivity");
        	settingsActivities.add("com.android.settings.MediaSoundVolumeKlausSetting");
        	settingsActivities.add("com.android.settings.NotificationSoundVolumeKlausSetting");
        	settingsActivities.add("com.android.settings.SoundVibrationSettingsKlausActivity");
        	settingsActivities.add("com.android.settings.VibrationSetKlausSetting");
        	settingsActivities.add("com.android.settings.KlausRakurakuVibrateIntensitySettings");
            settingsActivities.add("com.samsung.android.settings.asbase.vibration.VibPickerContainer");

            if (BuildVariant.isNfpBuild()) {
                settingsActivities.add("com.coloros.settings.ringtone.RingtoneSettingsActivity");
                settingsActivities.add("com.coloros.settings.ringtone.music.MusicFilePickerActivity");
                settingsActivities.add("com.google.android.settings.intelligence.modules.smartringer.impl.SmartRingerSettingsActivity");
                settingsActivities.add("com.android.settings.coolsound.CoolSoundPhoneActivity");
                settingsActivities.add("com.miui.misound.HeadsetSettingsActivity");
                settingsActivities.add("com.android.settings.MiuiSoundSettingsActivity");

                settingsActivities.add("com.oplus.settings.ringtone.RingtoneSettingsActivity");
                settingsActivities.add("com.google.android.apps.soundpicker.activity.GalleryActivity");
                settingsActivities.add("com.google.android.apps.soundpicker.activity.PickerActivity");
            }
            settingsActivities.add("com.samsung.android.secsoundpicker.SecSoundPickerActivity");

            settingsActivities.add("com.android.settings.Settings$LocalePickerActivity");
            settingsActivities.add("com.android.settings.localepicker.LocalePickerWithRegionActivity");
            if (BuildVariant.isNfpBuild()) {
                settingsActivities.add("com.android.settings.Settings$LocaleActivity");
            }

            settingsActivities.add("com.android.settings.Settings$InputMethodAndLanguageSettingsActivity");
            settingsActivities.add("com.android.settings.Settings$AvailableVirtualKeyboardActivity");
            settingsActivities.add("com.android.settings.Settings$KeyboardSelectAndManagementActivity");
            if (BuildVariant.isNfpBuild()) {
                settingsActivities.add("com.android.settings.inputmethod.AvailableVirtualKeyboardActivity");
            }
            settingsActivities.add("com.android.settings.Settings$LocationSettingsActivity");
            settingsActivities.add("com.android.settings.location.KlausLocationSettingsActivity");

            settingsActivities.add("com.android.settings.deviceinfo.Status");
            settingsActivities.add("com.android.settings.deviceinfo.SimStatus");
            settingsActivities.add("com.android.settings.deviceinfo.ImeiInformation");
            settingsActivities.add("com.android.settings.Settings$DeviceInfoSettingsActivity");
            settingsActivities.add("com.android.settings.Settings$StatusActivity");
            settingsActivities.add("com.android.settings.Settings$SimStatusActivity");
            settingsActivities.add("com.android.settings.Settings$ImeiInformationActivity");
            settingsActivities.add("com.android.settings.RegulatoryInfoDisplayActivity");
            settingsActivities.add("com.android.settings.deviceinfo.OrientationSensorAdjust");
            settingsActivities.add("com.android.settings.deviceinfo.Container");
            settingsActivities.add("com.android.settings.deviceinfo.Copyright");
            settingsActivities.add("com.android.settings.SettingsLicenseActivity");
            settingsActivities.add("com.android.settings.deviceinfo.TechnicalConformityCertification");
            settingsActivities.add("com.android.settings.Settings$SoftwareInfoActivity");
            settingsActivities.add("com.android.settings.Settings$HardwareInfoActivity");
            settingsActivities.add("com.android.settings.Settings$LGNetworkActivity");
            settingsActivities.add("com.android.settings.deviceinfo.activitylogs.EulaForSettings");
            if (BuildVariant.isDocomoBuild()) {
                settingsActivities.add("com.android.settings.deviceinfo.IpAddressInformation");
                settingsActivities.add("com.oppo.settings.exp.RegulatoryActivity");
            }
            settingsActivities.add("com.android.settings.Settings$DeviceInfoLegalInfoActivity");
			settingsActivities.add("com.oplus.settings.OplusSettingsActivity$StatusInfoActivity");
            settingsActivities.add("com.android.settings.KlausAboutSettingsActivity");
            settingsActivities.add("com.android.settings.KlausDeviceInfoSettings");
            settingsActivities.add("com.android.settings.KlausLegalInfoSettings");
            settingsActivities.add("com.android.settings.KlausCertificateOfConformity");
            settingsActivities.add("com.android.settings.Settings$ModuleLicensesActivity");

            settingsActivities.add("com.android.settings.fingerprint.RegisterFingerprint");
            settingsActivities.add("com.android.settings.fingerprint.FingerprintSetupWizard");
            settingsActivities.add("com.android.settings.fingerprint.FingerprintPassword");

            settingsActivities.add("com.android.settings.fuelgauge.RequestIgnoreBatteryOptimizations");
            settingsActivities.add("com.android.settings.Settings$HighPowerApplicationsActivity");
            settingsActivities.add("com.android.settings.Settings$PowerUsageSummaryActivity");
            settingsActivities.add("com.android.settings.Settings$AdvancedAppsActivity");
            settingsActivities.add("com.android.settings.Settings$ZenAccessSettingsActivity");
            settingsActivities.add("com.android.settings.Settings$PackageDisplayListSettingsActivity");
            settingsActivities.add("com.sonymobile.superstamina.BatteryOptimizationDialog");
            settingsActivities.add("com.android.settings.Settings$AppBatteryUsageActivity");

            if (BuildVariant.isNfpBuild()) {
                settingsActivities.add("com.android.settings.Settings$NfpSilentModeSettingsActivity");
            }
            settingsActivities.add("com.android.settings.AllowBindAppWidgetActivity");
            settingsActivities.add("com.android.settings.Settings$MyDeviceInfoActivity");
            settingsActivities.add("com.android.settings.Settings$AccessibilitySettingsActivity");
            if (BuildVariant.isNfpBuild()) {
                settingsActivities.add("com.android.settings.Settings$AlarmsAndRemindersAppActivity");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    settingsActivities.add("com.android.settings.applications.InstalledAppDetails");
                    settingsActivities.add("com.android.settings.applications.InstalledAppDetailsTop");
                }
            }
            settingsActivities.add("com.android.settings.homepage.DeepLinkHomepageActivity");
        }
        settingsActivities.add("com.android.settings.wifi.WifiDialog");
        settingsActivities.add("com.android.settings.wifi.WpsDialog");
        settingsActivities.add("com.android.settings.bluetooth.BluetoothPairingDialog");
        settingsActivities.add("com.lge.bluetoothsetting.BluetoothPairingDialog");

        settingsActivities.add("com.google.android.location.ConfirmAlertActivity");
        settingsActivities.add("com.sonymobile.settings.location.LocationConfirmDialog");
        settingsActivities.add("com.android.systemui.settings.BrightnessDialog");
        if (BuildVariant.isNfpBuild()) {
            settingsActivities.add("com.android.systemui.settings.brightness.BrightnessDialog");
        }

        settingsActivities.add("com.android.settings.ActivityPicker");
        // Device-admin screens stay usable, so admin activation is not sent away by system
        // protection.
        settingsActivities.addAll(DeviceAdminBlocker.adminActivities);
        settingsActivities.add("com.android.settings.deviceinfo.CdInstallerDialog");
        settingsActivities.add("com.android.settings.SmsDefaultDialog");

        if (BuildVariant.isDocomoBuild()) {
          settingsActivities.add("com.android.settings.Settings$AppWriteSettingsActivity");
        }

        settingsActivities.add("com.android.settings.password.SetupChooseLockPassword");
        settingsActivities.add("com.android.settings.password.SetupChooseLockPattern");
        settingsActivities.add("com.android.settings.password.SetupChooseLockGeneric");
        settingsActivities.add("com.android.settings.password.ConfirmLockPassword");
        settingsActivities.add("com.android.settings.password.ConfirmLockPattern");
        settingsActivities.add("com.android.settings.password.ConfirmLockPassword$InternalActivity");
        settingsActivities.add("com.android.settings.password.ConfirmDeviceCredentialActivity");
        settingsActivities.add("com.android.settings.password.ConfirmDeviceCredentialActivity$InternalActivity");
        settingsActivities.add("com.android.settings.biometrics.fingerprint.SetupFingerprintEnrollIntroduction");
        settingsActivities.add("com.android.settings.biometrics.fingerprint.SetupFingerprintEnrollFindSensor");
        settingsActivities.add("com.android.settings.biometrics.fingerprint.SetupFingerprintEnrollEnrolling");
        settingsActivities.add("com.android.settings.biometrics.fingerprint.SetupFingerprintEnrollFinish");
        settingsActivities.add("com.android.settings.FallbackHome");
        settingsActivities.add("com.oppo.settings.convenient.PowerWakeUpGuideActivity");
        settingsActivities.add("com.coloros.settings.feature.convenient.PowerWakeUpGuideActivity");

        if (BuildVariant.isNfpBuild()) {
          browserPackages.add("com.android.chrome");
          browserPackages.add("com.chrome.beta");
          browserPackages.add("com.chrome.dev");

          settingsActivities.add("com.android.settings.Settings$DeviceInfoLgeActivity");
          settingsActivities.add("com.android.settings.lge.DeviceInfoLgeNetwork");
          settingsActivities.add("com.android.settings.lge.DeviceInfoLgeStatus");
          settingsActivities.add("com.android.settings.lge.DeviceInfoLgePhoneIdentity");
          settingsActivities.add("com.android.settings.DisplayFontSettings");
          settingsActivities.add("com.android.settings.MultiFunctionKeySettings");

          settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$WifiSettingsActivity");
          settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$BluetoothSettingsActivity");
          settingsActivities.add("jp.kyocera.settings.nfp.bluetooth.BluetoothPairingDialog");

          settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$NetworkSettingsActivity");

          settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$DisplaySettingsActivity");
          settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$SoundSettingsActivity");
          settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$SilentModeSettingsActivity");
          settingsActivities.add("jp.kyocera.settings.nfp.sound.RingtonePickerActivity");
          settingsActivities.add("jp.kyocera.settings.nfp.sound.PresetRingtonePickerActivity");

          settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$LocalePickerActivity");

          settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$LocationSettingsActivity");

          settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$DeviceInfoSettingsActivity");
          settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$SimStatusActivity");
          settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$ImeiInformationActivity");
          settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$RegulatoryInfoDisplayActivity");

          settingsActivities.add("jp.kyocera.settings.nfp.core.SubSettings");

          settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$AdvancedAppsActivity");
          settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$HighPowerApplicationsActivity");

          settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$QuickSettingsActivity");
        }
        if (BuildVariant.isDocomoBuild()) {
            if ( "PC-TE507FAW".equals(Build.MODEL)) {
                uninstallActivities.add("com.android.systemui.recents.RecentsActivity");
            }

            systemUiPackages.add("com.android.systemui");
        }

        // アプリ内ブラウザ等のアクティビティとカテゴリコード
        int[] codes = new int[] {62};
        // One array holding 62, the browser category, is shared by every in-app browser entry;
        // filterCategories only reads these arrays, so sharing one is enough. The video player
        // entry carries code 54 instead and is also redirected, so the target package's rule
        // decides it.
        embeddedBrowserParams.put("jp.naver.line.android", new HashMap());
        ((HashMap) embeddedBrowserParams.get("jp.naver.line.android")).put("jp.naver.line.android.activity.iab.InAppBrowserActivity", codes);
        ((HashMap) embeddedBrowserParams.get("jp.naver.line.android")).put("jp.naver.line.android.activity.chathistory.youtube.YoutubePlayerActivity", new int[] {54});
        redirectMap.put("jp.naver.line.android", new HashMap());
        ((HashMap) redirectMap.get("jp.naver.line.android")).put("jp.naver.line.android.activity.chathistory.youtube.YoutubePlayerActivity", "com.google.android.youtube");

        embeddedBrowserParams.put("com.facebook.katana", new HashMap());
        ((HashMap) embeddedBrowserParams.get("com.facebook.katana")).put("com.facebook.browser.lite.BrowserLiteActivity", codes);
        ((HashMap) embeddedBrowserParams.get("com.facebook.katana")).put("com.facebook.browser.lite.BrowserLite2Activity", codes);
        ((HashMap) embeddedBrowserParams.get("com.facebook.katana")).put("com.facebook.browser.lite.BrowserLiteInMainProcessActivity", codes);
        ((HashMap) embeddedBrowserParams.get("com.facebook.katana")).put("com.facebook.browser.lite.BrowserLiteInMainProcess2Activity", codes);
        ((HashMap) embeddedBrowserParams.get("com.facebook.katana")).put("com.facebook.browser.litev2.lite.BrowserLiteDIActivity", codes);

        embeddedBrowserParams.put("com.instagram.android", new HashMap());
        ((HashMap) embeddedBrowserParams.get("com.instagram.android")).put("com.facebook.browser.lite.BrowserLiteActivity", codes);
        ((HashMap) embeddedBrowserParams.get("com.instagram.android")).put("com.facebook.browser.lite.BrowserLiteInMainProcessActivity", codes);
        ((HashMap) embeddedBrowserParams.get("com.instagram.android")).put("com.facebook.browser.lite.BrowserLiteInMainProcessBottomSheetActivity", codes);

        embeddedBrowserParams.put("com.twitter.android", new HashMap());
        ((HashMap) embeddedBrowserParams.get("com.twitter.android")).put("com.twitter.android.browser.BrowserActivity", codes);
        ((HashMap) embeddedBrowserParams.get("com.twitter.android")).put("com.twitter.android.revenue.BrowserWithDockedMediaActivity", codes);
        ((HashMap) embeddedBrowserParams.get("com.twitter.android")).put("com.twitter.android.revenue.BrowserWithDockedVideoActivity", codes);


        embeddedBrowserParams.put("com.kakao.talk", new HashMap());
        ((HashMap) embeddedBrowserParams.get("com.kakao.talk")).put("com.kakao.talk.activity.browser.InAppBrowserActivity", codes);

        embeddedBrowserParams.put("jp.softbank.tether.entitlement", new HashMap());
        ((HashMap)embeddedBrowserParams.get("jp.softbank.tether.entitlement")).put("jp.softbank.tether.entitlement.TetherPrivacyPolicy", codes);

        embeddedBrowserParams.put("com.google.android.gsf", new HashMap());
        ((HashMap) embeddedBrowserParams.get("com.google.android.gsf")).put("com.google.android.gsf.settings.SettingsTosActivity", codes);
        // Outlook
        embeddedBrowserParams.put("com.microsoft.office.outlook", new HashMap());
        ((HashMap) embeddedBrowserParams.get("com.microsoft.office.outlook")).put("com.microsoft.emmx.webview.browser.InAppBrowserActivity", codes);

		// A search screen of a home-app package remains subject to rules.
		searchActivities.put("com.google.android.googlequicksearchbox", new HashSet());
		((HashSet)searchActivities.get("com.google.android.googlequicksearchbox")).add("com.google.android.apps.gsa.searchnow.SearchNowActivity");

        // Only isDocomoBuild waits for a URL on this in-app browser.
        if (BuildVariant.isDocomoBuild()) {
            lineBrowserActivities.put("jp.naver.line.android", new HashSet());
            ((HashSet)lineBrowserActivities.get("jp.naver.line.android")).add("jp.naver.line.android.activity.iab.InAppBrowserActivity");
        }
    }

    /**
     * Packs the decision into a BlockActivity intent. Type is the action code; AppId, Name and
     * Flag come from the rule; Category and DependAppName carry the refined codes and the redirect
     * summary, either of which may be null.
     */
    private void startBlockActivity(BlockRule rule, int action, int[] blockedCategories, String browserPkg, String urlText) {
        boolean specialPackage = false;
        // SpecialBrowser is true only in isNfpBuild, for action 5 or 8 on a package listed in
        // browserPackages.
        if (BuildVariant.isNfpBuild()
                && (action == 8 || action == 5)
                && browserPackages.contains(rule.title)) {
            specialPackage = true;
        }

        Intent intent = new Intent(context, BlockActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("Type", action);

        intent.putExtra("AppId", rule.title);
        intent.putExtra("Name", rule.summary);
        intent.putExtra("Flag", rule.flags);
        if (BuildVariant.isNfpBuild()) {
          intent.putExtra("SpecialBrowser", specialPackage);
        }

        intent.putExtra("Category", blockedCategories);
        intent.putExtra("DependAppName", browserPkg);
        if (BuildVariant.isDocomoBuild()) {
            intent.putExtra("AccessibilityDetectUrl", urlText);
        }

        startActivityOnDisplays(intent);
    }

    /**
     * True only for a single-element array holding 62, the browser category. Null or longer arrays
     * give false.
     */
    private boolean isBrowserCategory(int[] categories) {
        return (categories != null && categories.length == 1 && categories[0] == 62);
    }

    /**
     * Collects the sub-screens of this package that stay blocked: in-app browser classes with at
     * least one enabled category code, and redirect classes whose target rule has mode 0. Example:
     * a '1' at index 30 enables code 62, so every class mapped to {62} is listed.
     */
    private String[] blackActivitiesFor(ActivityChecker.ActivityInfo2 activity) {
        HashSet buffer = new HashSet();
        HashMap activityCodes = (HashMap) embeddedBrowserParams.get(activity.packageName);
        if(activityCodes != null) {
            String flags = SettingsStore.filterStore.getString(FilterSettings.appCategory);
            int len = flags.length();
            for (Object o : activityCodes.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                for (int categoryCode : (int[]) entry.getValue()) {
                    int index = categoryCode - 32;
                    if (index >= 0 && index < len && flags.charAt(index) == '1') {
                        buffer.add(entry.getKey());
                        break;
                    }
                }
            }
        }
        HashMap redirects = (HashMap) redirectMap.get(activity.packageName);
        if (redirects != null) {
            for (Object o : redirects.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                BlockRule targetRule = appRecords.findApp((String) entry.getValue());
                if (targetRule != null && targetRule.mode == 0)
                    buffer.add(entry.getKey());
            }
        }

        // Returns null instead of an empty array when nothing matched.
        if (buffer.size() == 0) {
            return null;
        }
        return (String[]) buffer.toArray(new String[buffer.size()]);
    }

    /**
     * Gives three distinct results for the mode-3 refinement: an empty array for an unrestricted
     * rule, null when the rule is restricted but none of its codes is enabled, and the enabled
     * codes otherwise.
     */
    private int[] categoriesOfApp(BlockRule rule) {
        if (!rule.isRestricted()) {
            return new int[0];
        }
        return filterCategories(rule.getCodes());
    }

    // 有効なカテゴリ(フラグ文字列で'1')のコードだけを残す
    private int[] filterCategories(int[] rawCodes) {
    	// The store string holds one character per code, starting at code 32, and codes outside it
    	// are ignored. Example: {40, 62, 99} with a 40-character string that has '0' at index 8
    	// and '1' at index 30 yields {62}. Empty input or no match gives null.
    	String storeString = SettingsStore.filterStore.getString(FilterSettings.appCategory);
        int storeSize = storeString.length();
        int[] enabled = new int[rawCodes.length];
        int enabledCount = 0;

        for (int code : rawCodes) {
            int idx = code - 32;
            if (idx < 0 || idx >= storeSize) {
                continue;
            }
            if (storeString.charAt(idx) != '1') {
                continue;
            }
            enabled[enabledCount] = code;
            enabledCount++;
        }

        if (enabledCount == 0) {
            return null;
        }

        return Arrays.copyOf(enabled, enabledCount);
    }

    /**
     * Null when the package or class has no entry, or when none of its codes is enabled.
     */
    private int[] categoriesForEventOf(ActivityChecker.ActivityInfo2 activity) {
        int[] result = null;
        HashMap activityCodes = (HashMap) embeddedBrowserParams.get(activity.packageName);
        if(activityCodes != null && activityCodes.containsKey(activity.className)) {
            result = filterCategories((int[]) activityCodes.get(activity.className));
        }

        return result;
    }

    /**
     * Three results steer the caller. Null means no redirect, or a target rule that is missing or
     * has another mode; an empty string means the target has mode 2; otherwise it is the summary
     * of a mode 0 target.
     */
    private String redirectPackageFor(ActivityChecker.ActivityInfo2 activity) {
        HashMap redirects = (HashMap) redirectMap.get(activity.packageName);
        if(redirects == null) {
            return null;
        }

        String targetPackage = (String)redirects.get(activity.className);
        if(targetPackage == null) {
            return null;
        }

        BlockRule result = appRecords.findApp(targetPackage);
        if(result != null) {
            if(result.mode == 2){
                return "";
            }else if(result.mode == 0){
                return result.summary;
            }
        }
        return null;

    }

    /**
     * Called from the screen-off receiver to arm the countdown that decides whether the loop
     * stops. isDocomoBuild moves status 1 back to 0 and sets verbose, so the next screen on
     * signals a re-check. isNfpBuild drops a decider that was set with pendingBlockFlag.
     */
    private void resetBlockState() {
        countdownMs = 10000;
        if (BuildVariant.isDocomoBuild()) {
            if (AppState.status == 1) {
                AppState.status = 0;
                AppState.verbose = true;
            }
        } else if (BuildVariant.isNfpBuild() && ((blockFlags & pendingBlockFlag)==pendingBlockFlag)) {
            setBlockTarget(null, 0);
        }
    }

    /**
     * Below O, or without secondary-display support, the intent is simply started without
     * animation. Otherwise each display that is on gets a launch: the default display the given
     * intent, every other display a SimpleBlockActivity with a go-home flag and a message.
     */
    private void startActivityOnDisplays(Intent intent) {
        // do not animate
        Bundle defaultLaunchOpts = ActivityOptions.makeCustomAnimation(context, 0, 0).toBundle();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !packageManager.hasSystemFeature(PackageManager.FEATURE_ACTIVITIES_ON_SECONDARY_DISPLAYS)) {
            context.startActivity(intent, defaultLaunchOpts);
            return;
        }

        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Intent simpleBlockIntent = new Intent(context, SimpleBlockActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra("extra_go_home", true)
                .putExtra("extra_message", context.getString(R.string.block_secondary_display));

        if (BuildVariant.isDocomoBuild()) {
            simpleBlockIntent.putExtra("extra_use_button", false);
        }

        // メインディスプレイには対象のIntent、その他のディスプレイには簡易ブロック画面を表示する
        Display[] displays = displayManager.getDisplays();
        for (Display display: displays) {
            if (display.getState() == Display.STATE_ON) {
                Bundle launchOptions = ActivityOptions.makeBasic().setLaunchDisplayId(display.getDisplayId()).toBundle();
                // Adds the no-animation options to the display-targeted options.
                launchOptions.putAll(defaultLaunchOpts);

                // The given intent starts only if the default display reports STATE_ON.
                if (display.getDisplayId() == Display.DEFAULT_DISPLAY) {
                    context.startActivity(intent, launchOptions);
                } else {
                    // A secondary display that refuses the launch is logged and skipped.
                    try {
                        context.startActivity(simpleBlockIntent, launchOptions);
                    } catch (SecurityException e) {
                        Log.d("AppWatchThread", "failed simple block");
                    }
                }
            }
        }
    }

    /**
     * True only when the blacklist setting is exactly 1 and the default dialer's stored rule has
     * mode 0. A missing dialer or rule gives false.
     */
    public boolean isDefaultDialerBlocked() {
        if (appRecords == null) return false;
        if (SettingsStore.filterStore.getInt(FilterSettings.useProcessBlock) != 1) return false;
        String pkg = PackageResolver.getDefaultDialerPackage(AppState.appContext);
        if (pkg != null) {
            BlockRule appRule = appRecords.findApp(pkg);
            if (appRule != null && appRule.mode == 0) return true;
        }
        return false;
    }

    /**
     * Re-reads the schedule outside the loop and stores the result for the next pass to compare
     * against.
     */
    public boolean refreshBlockingActive() {
        blockingActive = timer.refreshBlocked();
        return blockingActive;
    }

    /**
     * In isDocomoBuild the result is false whenever AppState.status is non-zero, and otherwise
     * requires both screen and power monitors at a priority above 1. Other builds follow the
     * screen monitor when one exists, else return true.
     */
    public boolean isBlockingPending() {
        if (BuildVariant.isDocomoBuild()) {
            if (AppState.status != 0) return false;
            return screenMonitor.getPriority() > 1
                    && powerMonitor.getPriority() > 1;
        }
        if (screenMonitor != null) {
            return screenMonitor.isActive();
        }
        return true;
    }

    /**
     * True only for the one model listed in the switch.
     */
    public boolean isSpecialModel() {
        switch (Build.MODEL) {
            case "A101LV":
                return true;
        }
        return false;
    }

    /**
     * bgMonitor is assigned only on isDocomoBuild paths of the constructor.
     */
    public void refreshBgMonitor() {
        bgMonitor.prompt();
    }

    /**
     * screenMonitor can stay null on some build and SDK paths, as the constructor shows.
     */
    public void refreshScreenMonitor() {
        screenMonitor.prompt();
    }

    public void refreshPowerMonitor() {
        powerMonitor.prompt();
    }

    /**
     * Requires both an admin state of 1 and the useDeviceAdmin setting at 1, which defaults to 0.
     */
    public boolean isScreenBlockActive() {
        return settingsMonitor.getAdminState() == 1
                && SettingsStore.commonStore.getInt(CommonSettings.useDeviceAdminKey, 0) == 1;
    }

    /**
     * Priority 1 from either monitor, or an active screen block, counts as active.
     */
    public boolean isAnyMonitorActive() {
        return (powerMonitor.getPriority() == 1
                || screenMonitor.getPriority() == 1 || isScreenBlockActive());
    }

    /**
     * Forces the watch loop to evaluate its next status 0 or status 1 event.
     */
    public void signalBusy() {
        synchronized (lock) {
            busy = true;
        }
    }

    /**
     * Overwrites the stored flags, unlike updateFlags, which ORs into them.
     */
    public int saveAppDbFlag(int flags) {
        PreferenceManager.getDefaultSharedPreferences(AppState.appContext).edit().putInt("app_db_flag", flags).apply();
        return flags;
    }

    /**
     * Passes flag 0, so in isNfpBuild this also clears blockFlags and a screen off will not drop
     * the decider.
     */
    public void setPendingBlock(BlockDecider blocker) {
        setBlockTarget(blocker, 0);
    }

    /**
     * Also signals busy, so the loop re-evaluates the current activity against the new decider on
     * its next poll.
     */
    public void setBlockTarget(BlockDecider blocker, int blockFlag) {
        pendingBlock = blocker;
        if (BuildVariant.isNfpBuild()) {
            blockFlags = blockFlag;
        }
        signalBusy();
    }

    public void setDeferredBlock(BlockDecider blocker) {
        deferredBlock = blocker;
    }

    /**
     * A null package applies the agreement to every record. The result is true when at least one
     * record changed.
     */
    public boolean setAgreement(String pkg, boolean enabled) {
        if (appRecords == null) return false;
        int ret;
        if (pkg == null) {
            ret = appRecords.setAllAgreement(enabled);
        } else {
            ret = appRecords.setAgreement(pkg, enabled);
        }
        return ret > 0;
    }

    /**
     * Null when no rule store exists.
     */
    public ArrayList listRecords(boolean enabled) {
        return this.appRecords != null ? appRecords.getAppsByAgreement(enabled) : null;
    }

    /**
     * One record per line, using each record's string form. An empty string means no store or no
     * records.
     */
    public String dumpRecords() {
        if (appRecords != null) {
            ArrayList records = appRecords.getAllApps();
            if (records != null) {
                StringBuilder buff = new StringBuilder(20*1024);
                for(Object record : records)	{
                    buff.append((BlockRule)record);
                    buff.append('\n');
                }
                return buff.toString();
            }
        }
        return "";
    }

    /**
     * Null when no rule store exists; otherwise the store's answer for the given JSON.
     */
    public String checkApps(String packagesJson) {
        return appRecords != null ? appRecords.checkApps(packagesJson) : null;
    }

    /**
     * ORs value into the stored flags and writes back only when value is non-zero. Example: stored
     * 1 and value 2 store and return 3.
     */
    public int updateFlags(int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
        int flags = prefs.getInt("app_db_flag", 0);
        if(value != 0){
            flags |= value;
            prefs.edit().putInt("app_db_flag", flags).apply();
        }
        return flags;
    }

    /**
     * Moving the deferred decider also signals busy through setPendingBlock. Calling this with
     * nothing parked clears the pending decider.
     */
    public void restoreDeferredBlock() {
        setPendingBlock(deferredBlock);
        deferredBlock = null;
    }

    /**
     * Sends the user to the home screen through the resident controller.
     */
    public void stopResident() {
        residentController.goHome();
    }

    /**
     * Returns the single secondary activity name, or an empty array when none was registered.
     */
    public String[] getSecondaryActivities() {
        return (String[]) nfpActivities.toArray(new String[nfpActivities.size()]);
    }

    public String[] getSettingsPackages() {
        return (String[]) settingsPackages.toArray(new String[settingsPackages.size()]);
    }

    /**
     * The set is cloned, so the two extra names never enter settingsActivities.
     */
    public String[] getSettingsActivityNames() {
        HashSet names = (HashSet) settingsActivities.clone();
        names.add("com.android.settings.SubSettings");
        names.add("com.android.settings.spa.SpaActivity");
        return (String[]) names.toArray(new String[names.size()]);
    }

    public ArrayList residentList() {
        return residentController.getHomePackages();
    }

    /**
     * Static, so it can be used both for allowedPackages here and by other callers.
     */
    public static String[] systemInstallerPackages() {
        if (BuildVariant.isDocomoBuild()) {
            return new String[]{"com.android.packageinstaller", "com.google.android.packageinstaller"};
        }
        return new String[]{"com.android.packageinstaller", "com.google.android.packageinstaller",
                "com.google.android.permissioncontroller", "com.android.permissioncontroller"};
    }

    /**
     * Syncs the app database with the installed apps and updates the stored flags.
     *
     * @param checkAppsFirst sync the installed apps even if no update flag is set.
     * @return the resulting state; false when the sync failed
     */
    public boolean updateBlockState(boolean checkAppsFirst) {
        // Example: stored flags 1 and checkAppsFirst false. A sync returning 3 clears 1 and sets
        // 2; then 2 stays and the result is false when the app list is supported, or 2 is cleared
        // with result true when it is not. A negative sync sets 1 and returns false.
        int dbFlags = getFlags();

        if (appRecords == null) {
            return false;
        }

        boolean result = false;
        boolean synced = true;

        if (checkAppsFirst || (dbFlags & 1) == 1) {
            int res = appRecords.syncInstalledApps();
            if (res >= 0) {
                dbFlags &= ~1;
                if (res > 0) {
                    dbFlags |= 2;
                }
            } else {
                dbFlags |= 1;
                synced = false;
            }
        }

        if (synced && (checkAppsFirst || (dbFlags & 2) == 2)) {
            if (!isExemptFromBlocking()) {
                dbFlags |= 2;
            } else {
                dbFlags &= ~2;
                result = synced;
            }
        } else {
            // With no flag set and a false argument nothing is synced, and the result is true.
            result = synced;
        }

        // The flags are written back on every path that reaches this point, failed syncs included.
        saveAppDbFlag(dbFlags);

        return result;
    }

    /**
     * Each monitor getter returns the priority or message of the object chosen in the constructor,
     * with no caching.
     */
    public int bgMonitorState() {
        return bgMonitor.getPriority();
    }

    public String bgMonitorName() {
        return bgMonitor.getMessage();
    }

    public int screenMonitorState() {
        return screenMonitor.getPriority();
    }

    public String screenMonitorName() {
        return screenMonitor.getMessage();
    }

    public int powerMonitorState() {
        return powerMonitor.getPriority();
    }

    public String powerMonitorName() {
        return powerMonitor.getMessage();
    }

    public int settingsMonitorState() {
        return settingsMonitor.getAdminState();
    }

    public int deviceModeValue() {
        return deviceMode;
    }

    /**
     * The gsf package gets a fixed terms-of-service message; any other package gets a restart
     * message that names appName.
     */
    String buildTosMessage(String appName, String packageName) {
        if (packageName.equals("com.google.android.gsf")) {
            return AppUtil.getStringWithAppName(R.string.block_activity_google_tos);
        }
        return context.getString(R.string.block_activity_restart_app, appName);
    }

    /**
     * The gsf package opens a fixed terms page in BrowserActivity. Other packages use their
     * launcher intent, or null when none exists, started as a separate new task without animation.
     */
    public Intent buildLaunchIntent(String packageName) {
        Intent intent = null;
        if (packageName.equals("com.google.android.gsf")) {
            intent = new Intent(Intent.ACTION_VIEW
                                , Uri.parse("https://www.vendor.example/smph_bizgoogle_tos.php")
                                , this.context
                                , BrowserActivity.class)
                     .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                               |Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = this.packageManager.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return null;
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        return intent;
    }

}
