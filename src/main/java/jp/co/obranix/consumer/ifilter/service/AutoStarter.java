/*
 * Reacts to system broadcasts (boot, user switch to foreground, connectivity and Wi-Fi changes,
 * package install, removal and replacement, unlock) by starting ResidentService. Depending on
 * build variant flags and whether the device is authenticated, it then either schedules
 * auto-activation or refreshes the app-blocking flags held by AppWatcher. When the resulting flags
 * are non-zero, a background thread asks AppWatcher to update the block state, and NWJobService
 * job 1 is scheduled to retry if that fails. On an update of this package it also migrates stored
 * settings: app list status, the agreement preference, a default registration type and a default
 * receiver server.
 */
package jp.co.obranix.consumer.ifilter.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.UserManager;
import android.util.Log;

import androidx.preference.PreferenceManager;

import receiver.ReceiverRegistration;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.browser.SplashActivity;
import jp.co.obranix.consumer.ifilter.browser.SplashBrowsableActivity;
import jp.co.obranix.consumer.ifilter.http_client.AutoActivate;
import jp.co.obranix.consumer.ifilter.logs.SendLogManager;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

import debug.DebugConfig;
import variant.BuildVariant;

import app.device.DeviceSettings;
import app.device.AppState;
import app.device.SettingsStore;

public class AutoStarter extends BroadcastReceiver {

    /**
     * The "agreement" preference is removed only when at least one of the two agreement bits is
     * unset and the flags are non-zero. For example, flags 1 with bit 1 unset removes it, while
     * flags 0 leaves it alone.
     */
    private void removeAgreementPref() {
        if (AppUtil.isAgreementBit0NotSet() || AppUtil.isAgreementBit1NotSet()) {
            if (AppUtil.getAgreementFlags() != 0) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
                sp.edit().remove("agreement").apply();
            }
        }
    }

    private void updateAppListStatus() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppState.appContext);

        // The key depends on the variant: app DB builds use "app_db_status", the others
        // "send_app_list". Since the key is removed below, later calls return here and the
        // migration happens once.
        String key = BuildVariant.usesAppDb() ? "app_db_status" : "send_app_list";
        if (!sp.contains(key)) {
            return;
        }

        int status = 0;
        // Only stored values 1 and 2 carry over; any other stored value becomes 0. Builds without
        // the app DB always save 1.
        if (BuildVariant.usesAppDb()) {
            int storedStatus = sp.getInt("app_db_status", 0);
            if (storedStatus == 1) status = 1;
            else if (storedStatus == 2) status = 2;
        }

        sp.edit().remove(key).apply();
        if (BuildVariant.usesAppDb()) AppWatcher.getInstance().saveAppDbFlag(status);
        else AppWatcher.getInstance().saveAppDbFlag(1);
    }

    /**
     * Writes a default host and port only when the stored host is empty, and returns whether it
     * wrote them.
     */
    private boolean ensureReceiverServer() {
        String host = SettingsStore.commonStore.getString("RECEIVER_SERVER_HOST");
        if (host.length() == 0) {
            SettingsStore.commonStore.putString("RECEIVER_SERVER_HOST", "receiver.example");
            SettingsStore.commonStore.putString("RECEIVER_SERVER_PORT", "80");
            return true;
        }
        return false;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;
        if (DebugConfig.enabled) {
            Log.d("AutoStarter", intent.toString());
        }
        // These two flags later decide whether auto-activation is scheduled at once on
        // unauthenticated devices, or whether flags are refreshed on authenticated ones.
        boolean needCheckAuthorization = false;
        int userCount = 0;
        boolean isForeground = false;
        if (BuildVariant.isAutoActivateEnabled()) {
            needCheckAuthorization = Intent.ACTION_BOOT_COMPLETED.equals(action);
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                try {
                    UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
                    userCount = um.getUserCount();
                    if (BuildVariant.isDebugLog()) {
                        Log.d("AutoStarter", "user count=" + userCount);
                    }
                    // More than one user at boot counts as foreground; if a SecurityException
                    // stops the count, isForeground stays false.
                    isForeground = 1 < userCount;
                } catch (SecurityException e) {
                    // user count unavailable: treat as a single user
                }
            } else if (Intent.ACTION_USER_FOREGROUND.equals(action)) {
                isForeground = true;
                if (BuildVariant.isDebugLog()) {
                    int userId = intent.getExtras().getInt(Intent.EXTRA_USER_HANDLE, -1);
                    Log.d("AutoStarter", "user = " + userId);
                }
            }
            if (BuildVariant.notifiesOnBoot() && Intent.ACTION_BOOT_COMPLETED.equals(action)
                    && AppUtil.isAuthenticated()) {
                NotificationHelper.notifyBootCompleted();
            }
            // In auto-activate builds, connectivity and Wi-Fi broadcasts end here, before
            // ResidentService starts; in other builds they fall through to the flag refresh below.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info != null && info.isConnected()) {
                    info.getType();
                }
                return;
            }
            else if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)){
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    info.isConnected();
                }
                return;
            }
        }
        // Every action that reaches this point starts the resident service before any
        // variant-specific handling.
        ResidentService.startResidentService(context, 0);
        if (BuildVariant.isAutoActivateEnabled()
                && "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED".equals(action)) {
            return;
        }
        boolean isUpdate=false;
        int flags = 0;
        if(BuildVariant.isAutoActivateEnabled()){
            // DeviceSettings is initialised once per process; the flag stops later broadcasts from
            // repeating it.
            if (!AppState.enabledFlag){
                DeviceSettings.initialize();
                AppState.enabledFlag = true;
            }
            isUpdate=Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);
            // On an update the splash activity goes back to its manifest default state and, if
            // authenticated, the browsable splash is enabled; DONT_KILL_APP keeps the process
            // running while components change. An unauthenticated install is instead marked for an
            // authorization check.
            if(isUpdate){
                updateAppListStatus();
                flags = AppWatcher.getInstance().getFlags();
                context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, SplashActivity.class), PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
                if(AppUtil.isAuthenticated()) {
                    context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, SplashBrowsableActivity.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED , PackageManager.DONT_KILL_APP);
                    // -1 means no registration type is stored, so an update of an authenticated
                    // install defaults it to 1.
                    if (AppUtil.getRegistrationType() == -1) AppUtil.saveRegistrationType(1);
                    removeAgreementPref();
                } else {
                    needCheckAuthorization = true;
                }
            }
        }
        if (!BuildVariant.isBlockerEnabled()) {
            return;
        }
        // Unauthenticated devices in auto-activate builds skip the flag refresh. Supported devices
        // get a next activate time of -1 after a boot, a foreground switch or an update.
        if(BuildVariant.isAutoActivateEnabled() && !AppUtil.isAuthenticated()){
            if(AutoActivate.isSupportedDevice() && (needCheckAuthorization || isForeground)){
                AutoActivate.setNextActivateTime(-1L);
            }
        }
        else {
            // At most one branch of this chain sets flags: foreground, install and real uninstall
            // call updateFlags(1), while update and unlock or network events only read the current
            // flags.
            if(BuildVariant.isAutoActivateEnabled() && isForeground){
                flags = AppWatcher.getInstance().updateFlags(1);
            }
            else if(Intent.ACTION_PACKAGE_ADDED.equals(action)) {//インストール時
                flags = AppWatcher.getInstance().updateFlags(1);
            }
            else if(Intent.ACTION_PACKAGE_REMOVED.equals(action)) {//アンインストール時
                Bundle extras = intent.getExtras();
                // EXTRA_REPLACING true marks a removal that is part of a replacement, and that
                // removal leaves flags at 0.
                if (!extras.getBoolean(Intent.EXTRA_REPLACING)) {
                    flags = AppWatcher.getInstance().updateFlags(1);
                }
            }
            else if(BuildVariant.usesAppDb() && Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {// アップデート時
                ensureReceiverServer();

                updateAppListStatus();
                flags = AppWatcher.getInstance().getFlags();

                boolean usingNetwork = AppUtil.isAuthenticated();
                // The first-settings marker is written once, only for authenticated devices, and
                // the resident service is started again alongside it.
                if (!PreferenceManager.getDefaultSharedPreferences(context).contains("done_first_settings") && usingNetwork) {
                    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("done_first_settings", true).apply();
                    ResidentService.startResidentService(context, 0);
                }
                if(usingNetwork) ReceiverRegistration.register(context, true);
            }
            else if (Intent.ACTION_USER_PRESENT.equals(action)
                    || ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                    || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)){
                flags = AppWatcher.getInstance().getFlags();
                SendLogManager.scheduleSend(0, null, null);
            }
            // On unlock, a pending temporary-unblock end message is shown once; clearing verbose
            // keeps later unlocks silent.
            if(BuildVariant.usesAppDb() && Intent.ACTION_USER_PRESENT.equals(action) && AppState.verbose){
                NotificationHelper.showToastRes(R.string.temporary_unblock_end);
                AppState.verbose = false;
            }
            // updateBlockState runs on a new thread rather than in onReceive. If it returns false,
            // job 1 is scheduled with no minimum delay and any network, and it retries there.
            if (flags != 0) {
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(!AppWatcher.getInstance().updateBlockState(false)){
                            NWJobService.scheduleJob(context, 1, -1L);
                        }
                    }
                })).start();
            }
        }
    }
}
