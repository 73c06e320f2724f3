/*
 * Keeps a foreground service running while the app is authenticated, and stops monitoring when it
 * is not. The static startResidentService can be called from any context: it checks first-setup
 * and authentication, syncs client info, schedules an auth check and updates the call filter, then
 * either starts the service or stops logging and the service. onStartCommand promotes the service
 * to the foreground, and then starts app watching, log monitoring and job 3. On API 34+ managed
 * builds it wraps that promotion in a temporary 1x1 overlay window. The static mRunning flag, set
 * true only after startForeground succeeds, is what isRunning reports.
 */
package jp.co.obranix.consumer.ifilter.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import debug.DebugConfig;
import app.device.AppState;
import app.sync.ClientInfoSync;

import jp.co.obranix.consumer.ifilter.ars3client.AuthChecker;
import jp.co.obranix.consumer.ifilter.ars3client.BlockReasonTable;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.logs.SendLogManager;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;

import variant.BuildVariant;

/**
 * Foreground service that keeps watching and monitoring running; startResidentService decides
 * whether it should run at all.
 */
public class ResidentService extends Service {
    /**
     * Static, so it is shared across instances and readable without binding. startResidentService
     * clears it on its stop paths, onStartCommand sets it, and onDestroy clears it.
     */
    private static boolean mRunning = false;

    /**
     * Guards mOverlayView and mWindowManager so that addOverlay and removeOverlay never
     * interleave.
     */
    private final Object lock = new Object();
    /**
     * Non-null only while the overlay is attached; addOverlay treats it as the "already added"
     * marker.
     */
    private View mOverlayView;
    private WindowManager mWindowManager;

    /**
     * Every call builds an intent for the same component with request code 0, so the alarm set in
     * scheduleRepeatingAlarm and the cancel in startResidentService refer to the same
     * PendingIntent.
     */
    private static PendingIntent buildPendingIntent() {
        Intent intent = new Intent(AppState.appContext, ResidentService.class);
        intent.putExtra("BY", 0);
        return PendingIntent.getService(AppState.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Reports only the static flag, not what the system did; for example, it is false after
     * startForegroundService throws.
     */
    public static boolean isRunning() {
        return mRunning;
    }
    /**
     * by is passed to onStartCommand as the BY extra and from there to AppWatcher.startWatching.
     */
    public static void startResidentService(Context context, int by) {

        // Managed builds only open the first-settings screen until first settings are finished,
        // leaving any running service as it is.
        if (BuildVariant.isManagedVariant()
                && (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("done_first_settings", false))) {
            context.startActivity(new Intent(context, jp.co.obranix.consumer.ifilter.browser.FirstSettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        // Below N, cancels any restart alarm left by onTaskRemoved, since this call now decides
        // whether to start or stop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(buildPendingIntent());
        }
        boolean needStart = false;
        if (AppUtil.isAuthenticated()) {
            needStart = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && BuildVariant.isManagedVariant()) {
                // Only state 2 lets the service start on API 34+ managed builds. State 1 also
                // posts the device-admin notification, and any other value silently skips the
                // start.
                switch (AppWatcher.getInstance().settingsMonitorState()) {
                    case 1:
                        needStart = false;
                        NotificationHelper.showDeviceAdminNotification();
                        break;
                    case 2:
                        break;
                    default:
                        needStart = false;
                        break;
                }
            }
            // Runs whenever authenticated, even when needStart was just cleared above.
            ClientInfoSync.getInstance().sync();
            AuthChecker.scheduleCheck(-1L);

            if (BuildVariant.hasCallFilter()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    CallService.Companion.setEnabled(context, true);
                }
                // The redirection notification is shown only when stoppedFlag is false and a
                // redirection intent exists; otherwise it is cancelled.
                if (!(AppState.stoppedFlag) && AppUtil.createCallRedirectionIntent(context) != null) {
                    NotificationHelper.showCallRedirectionNotification();
                } else {
                    NotificationHelper.cancelCallRedirection();
                }
            }
        } else {
            // Unauthenticated: managed builds reset AppState.status to 0, other builds disable
            // CallService on Q+, and job 3 is cancelled on N+.
            NotificationHelper.showLicenseNotification();
            if (BuildVariant.isManagedVariant()) {
                AppState.status = 0;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    CallService.Companion.setEnabled(context, false);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NWJobService.cancelJob(context, 3);
            }
        }
        Intent intent = new Intent(context, ResidentService.class);
        if (!needStart) {
            // Clears the flag before stopping so that isRunning is false at once, and shuts down
            // logging before the service goes.
            mRunning = false;

            SendLogManager.stopAllLogging();
            SendLogManager.updateWebMonitoring();

            context.stopService(intent);
        } else {
            intent.putExtra("BY", by);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && BuildVariant.isManagedVariant()) {
                // Returns without starting or stopping anything, so an already running service and
                // mRunning stay as they were.
                if (AppWatcher.getInstance().powerMonitorState() == 1) {
                    Log.w("ResidentService", "SYSTEM_ALERT_WINDOW not granted. Skip starting to avoid FGS exception.");
                    return;
                } else {
                    // Tells onStartCommand to attach the overlay before calling startForeground.
                    intent.putExtra("NEED_OVERLAY_BEFORE_FGS", true);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // On newer platforms this can throw when started from the background. The
                    // catch runs the same teardown as the stop path.
                    context.startForegroundService(intent);
                } catch (Exception e) {
                    Log.d("ResidentService", "Failed start Foreground Service.");
                    mRunning = false;
                    SendLogManager.stopAllLogging();
                    SendLogManager.updateWebMonitoring();

                    context.stopService(intent);
                    return;
                }
            } else {
                context.startService(intent);
            }
            // Logs the caller code only in debug builds.
            if (DebugConfig.enabled) {
                Log.d("AppScan", String.format("startResidentService(%d)", by));
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also removes the overlay, in case the service dies between addOverlay and its removal.
        mRunning = false;
        removeOverlay();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        int by = 0;
        if (intent != null) {
            by = intent.getIntExtra("BY", 0);
        }
        // Reloads app categories on every start command, including sticky restarts.
        BlockReasonTable.loadAppCategories();
        boolean needRemoveOverlay = false;
        // Set only by startResidentService on API 34+ managed builds; a sticky restart with a
        // null intent skips the overlay.
        boolean needOverlayBeforeFgs = intent != null && intent.getBooleanExtra("NEED_OVERLAY_BEFORE_FGS", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Managed builds use the system-exempted type and other builds special-use. Location
            // is added only when location monitoring is on and exact alarms are allowed.
            int fgsType = BuildVariant.isManagedVariant()
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED
                    : ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;

            AlarmManager alarmManager = (AlarmManager) AppState.appContext.getSystemService(Context.ALARM_SERVICE);
            if (BuildVariant.isManagedVariant()) {
                // Rechecks the overlay state because it may have changed since
                // startResidentService. START_NOT_STICKY keeps the system from recreating the
                // service.
                if (needOverlayBeforeFgs) {
                    if (AppWatcher.getInstance().powerMonitorState() == 1) {
                        Log.w("ResidentService", "SYSTEM_ALERT_WINDOW not allowed. Stop to avoid FGS exception.");
                        stopSelf();
                        return START_NOT_STICKY;
                    }
                    addOverlay();
                    needRemoveOverlay = true;
                }
                // Clears the notification that startResidentService posts for settings state 1.
                NotificationHelper.cancelDeviceAdmin();
            }
            try {
                if (!AppUtil.isLocationMonitoringEnabled() || !alarmManager.canScheduleExactAlarms()) {
                    startForeground(
                            NotificationHelper.getLicenseNotificationId(),
                            NotificationHelper.buildLicenseStatusNotification(),
                            fgsType
                    );
                } else {
                    startForeground(
                            NotificationHelper.getLicenseNotificationId(),
                            NotificationHelper.buildLicenseStatusNotification(),
                            fgsType | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                    );
                }
            } catch (RuntimeException e) {
                // On failure the overlay is removed and the service stops without a sticky
                // restart; mRunning is left unchanged.
                Log.e("ResidentService", "startForeground failed. by=" + by + " isAppForeground=" + (AppState.stoppedFlag) + e);
                if (BuildVariant.isManagedVariant() && needRemoveOverlay) {
                    removeOverlay();
                }
                stopSelf();
                return START_NOT_STICKY;
            }
        } else {
            startForeground(NotificationHelper.getLicenseNotificationId(), NotificationHelper.buildLicenseStatusNotification());
        }
        // The overlay is needed only across the startForeground call, so it is detached right
        // after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && BuildVariant.isManagedVariant() && needRemoveOverlay) {
            removeOverlay();
        }
        // Reached only once startForeground has succeeded.
        mRunning = true;

        if (BuildVariant.hasAppBlocker()) {
            AppWatcher.getInstance().startWatching(by);
        }

        SendLogManager.refreshMonitoring();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Job 3 is rescheduled on every start and cancelled when unauthenticated in
            // startResidentService.
            NWJobService.scheduleJob(this, 3, 15000L);
        }

        // If the system recreates the service, the intent is null: by becomes 0 and no overlay is
        // added.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Skips the case where the removed task is ServiceKeepActivity's own, so relaunching it
        // cannot loop.
        if (rootIntent != null && rootIntent.getComponent() != null
                && !ServiceKeepActivity.class.getName().equals(rootIntent.getComponent().getClassName())) {
            if (AppUtil.isAuthenticated()) {
                Intent launchIntent = new Intent(this, ServiceKeepActivity.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    // Below N a repeating alarm restarts the service every 500 ms until
                    // startResidentService cancels it.
                    scheduleRepeatingAlarm(500);
                }
            }
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Uses RTC, which does not wake the device. The first fire is at now + delayTime and then
     * every delayTime ms; with 500, that is now+500, now+1000, and so on.
     */
    private void scheduleRepeatingAlarm(int delayTime) {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        long now = System.currentTimeMillis();

        am.setRepeating(
                AlarmManager.RTC,
                now + delayTime,
                delayTime,
                buildPendingIntent()
        );
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Idempotent: returns early if a view is attached or there is no window manager. If addView
     * fails, mOverlayView is reset so that a later call can retry and removeOverlay skips
     * removeView.
     */
    private void addOverlay() {
        synchronized (lock) {
            if (mOverlayView != null) {
                return;
            }

            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (mWindowManager == null) {
                return;
            }

            mOverlayView = new View(this);
            // A 1x1 translucent window that takes neither focus nor touches, so it is invisible to
            // the user.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    1,
                    1,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT
            );
            try {
                mWindowManager.addView(mOverlayView, params);
            } catch (Throwable e) {
                Log.w("ResidentService", "addView overlay failed", e);
                mOverlayView = null;
            }
        }
    }

    /**
     * Clears both fields even when removeView throws, so the next addOverlay starts from scratch.
     */
    private void removeOverlay() {
        synchronized (lock) {
            if (mOverlayView != null && mWindowManager != null) {
                try {
                    mWindowManager.removeView(mOverlayView);
                } catch (Throwable e) {
                    Log.w("ResidentService", "removeView overlay failed", e);
                }
            }
            mOverlayView = null;
            mWindowManager = null;
        }
    }
}
