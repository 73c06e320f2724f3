/*
 * Builds the application settings screen from an XML preference resource, then hides, removes or
 * wires entries according to the BuildVariant flags and fills their summaries from SettingsStore.
 * The update helpers (license, device name, office state, use time, group name, monitoring)
 * re-read stored values and refresh summaries and enabled state. Some of them run again from
 * Runnables posted when now_auth_exec or now_rating_exec reports a change with a null value.
 * Several actions leave for system settings or for an auth or unblock screen and return through
 * onActivityResult or onConfirmDialogResult by request code, sometimes after registering a
 * BlockDecider with AppWatcher. Lifecycle hooks keep pendingRunnable, the monitoring dialog and
 * the offline flag in step with resume and pause.
 */
package jp.co.obranix.consumer.ifilter.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.util.Calendar;

import auth.AuthActivity;
import compat.PermissionRequester;
import app.device.AppState;
import app.device.CommonSettings;
import app.device.DeviceSettings;
import app.device.FilterSettings;
import app.device.SettingsStore;
import app.device.UrlConfig;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;
import jp.co.obranix.consumer.ifilter.ars3client.ServerClock;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.blocker.BlockDecider;
import jp.co.obranix.consumer.ifilter.blocker.TemporaryUnblockListener;
import jp.co.obranix.consumer.ifilter.browser.ActivateInfoActivity;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.browser.PermissionListActivity;
import jp.co.obranix.consumer.ifilter.service.ResidentService;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.ConfirmDialogFragment;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;
import jp.co.obranix.consumer.ifilter.util.PermissionHelper;
import variant.BuildVariant;
import ui.WindowStyler;

/**
 * アプリケーション設定
 */
public class ApplicationPreferenceFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
        ConfirmDialogFragment.ConfirmDialogCallback, MonitoringDialog.MonitoringDialogListener {

    /**
     * Request code for TemporaryUnblockActivity; onActivityResult compares against it and, on
     * RESULT_OK in the Cs variant, shows the default browser guide with the unblock notice.
     */
    private int temporaryUnblockRequestCode = 1;

    /** 保留中の動作 */
    private Runnable pendingRunnable;
    /** らいんで使う */
    AlertDialog alertDialog;

    /**
     * 連続誤動作防止のためのタイムスタンプ
     */
    private long lastDialogTime;

    /**
     * Last license validity applied to now_rating_exec; null means nothing has been applied yet,
     * so the next updateLicensePreferences(true) sets the enabled state whatever the validity is.
     */
    private Boolean lastRatingEnabled;

    /**
     * Opens system location settings, unless AppWatcher reports a special model with a pending
     * block and system protection is on (a missing key counts as on). In that case it starts
     * AuthActivity with request code 1, but only for registration type 1; other types do nothing.
     * An OK from AuthActivity is handled in onActivityResult, which registers the block target and
     * then opens location settings.
     */
    private void openLocationSettings() {
        // protectedで停止保留状態の場合は保護対象にするか確認する
        AppWatcher watch = AppWatcher.getInstance();
        if (watch.isSpecialModel()
                && SettingsStore.commonStore.getInt(CommonSettings.useSystemProtectKey, 1) == 1
                && watch.isBlockingPending()) {
            if (AppUtil.getRegistrationType() == 1) {
                startActivityForResult(new Intent(getContext(), AuthActivity.class),
                        1);
            }
        } else {
            startActivity(new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    /**
     * Shows a non-cancelable, OK-only notice about location monitoring. It is built with request
     * code 0, so the answer reaches onConfirmDialogResult, which calls openLocationSettings in the
     * Line variant.
     */
    private void showLocationDialog() {
        ConfirmDialogFragment.ConfirmDialogBuilder builder = new ConfirmDialogFragment.ConfirmDialogBuilder();
        builder.setTitle(getString(R.string.monitoring_location_title))
                .setIconAttr(android.R.attr.alertDialogIcon)
                .setMessage(getString(R.string.monitoring_location_notice))
                .setPositiveText(getString(android.R.string.ok))
                .setNegativeText(null).setCancelable(false);
        ConfirmDialogFragment dialog = builder
                .build(0);
        // The target fragment is what routes the dialog's answer back to onConfirmDialogResult
        // here.
        dialog.setTargetFragment(this, 0);
        dialog.show(getParentFragmentManager(), "location_dialog");
    }

    /**
     * 見守りの設定が更新されたことを示す
     */
    private void markMonitoringUpdated() {
        // Only sets the flag in the default shared preferences; apply writes asynchronously, so
        // the flag is not on disk the moment this returns.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putBoolean("monitoring_updated", true);
        editor.apply();
    }

    /**
     * 事業所接続選択Preferenceを更新する
     */
    private void updateCheckOfficePreference() {
        Preference checkOfficePref = findPreference("check_office");
        // State 2 shows in_office and state 1 shows out_office, both enabled; any other state
        // shows the server-disabled text and disables the entry.
        switch (Browser.checkOffice.getState()) {
            case 2:
                checkOfficePref.setSummary(R.string.in_office);
                checkOfficePref.setEnabled(true);
                break;
            case 1:
                checkOfficePref.setSummary(R.string.out_office);
                checkOfficePref.setEnabled(true);
                break;
            default:
                checkOfficePref.setSummary(R.string.cancel_server_disable);
                checkOfficePref.setEnabled(false);
                break;
        }
    }

    /**
     * 端末名の設定有効／無効を変更する
     * @param newDeviceName 新しい端末名（省略時は無変更）
     */
    private void updateDeviceNamePreference(String newDeviceName) {
        Preference devicename = findPreference("devicename");
        // The devicename entry may be missing from the inflated resource, and this return keeps
        // the later calls from dereferencing null.
        if (devicename == null) {
            return;
        }
        // Passing null keeps the current summary, which is what the refresh Runnables do.
        if (newDeviceName != null) {
            devicename.setSummary(newDeviceName);
        }
        if (!AppUtil.isAuthenticated()) {
            // 未登録の場合は使用不可にする
            devicename.setTitle(R.string.devicename_manual_update_title);
            devicename.setEnabled(false);
            return;
        }
        // Editing is allowed when pcnameEditEnable is 1 or absent (default 1).
        if (SettingsStore.filterStore.getIntOrDefault(FilterSettings.pcnameEditEnable, 1)
                == 1) {
            // 端末名変更権限あり＝使用可能にするのみ
            devicename.setTitle(R.string.devicename_manual_update_title);
            devicename.setEnabled(true);
        } else {
            // The literal "lock" prefix is what the ImageSpan below draws as an icon, and checking
            // for it keeps repeated calls from stacking icons. The enabled branch resets the title
            // to the plain resource string, which drops the prefix again.
            if (!devicename.getTitle().toString().startsWith("lock")) { // 1回lockつければおｋ
                Drawable lockIcon = getResources().getDrawable(
                        android.R.drawable.ic_lock_idle_lock);
                lockIcon.setBounds(0, 0, lockIcon.getIntrinsicWidth(),
                        lockIcon.getIntrinsicHeight());
                // 128 of 255 draws the lock icon at about half opacity.
                lockIcon.setAlpha(128);

                String lockText = "lock";
                SpannableStringBuilder ssb = new SpannableStringBuilder().append(lockText)
                        .append(devicename.getTitle());
                // The span covers exactly the four characters of "lock", so those characters are
                // replaced by the icon and the original title follows it.
                ssb.setSpan(new ImageSpan(lockIcon, 0), 0, lockText.length(),
                        android.text.Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                devicename.setTitle(ssb);
                devicename.setEnabled(false);
            }
        }
    }

    /**
     * ライセンス情報等を更新する
     * @param checkRating true＝評価実行の有効／無効も更新する
     */
    private void updateLicensePreferences(boolean checkRating) {
        // licenseValid stays false unless AUTH_STATUS is 2. Even then it ends up true only for the
        // Bz, Line or Cs variants.
        boolean licenseValid = false;
        String authExpireTime;

        // ライセンス情報
        if (SettingsStore.commonStore.getString("ARID").length() > 0) {
            // A non-empty ARID means the device has a serial, and AUTH_STATUS then picks the
            // summary text. Statuses other than 2, 0 and 4 fall to the default branch.
            switch (SettingsStore.commonStore.getInt("AUTH_STATUS")) {
                case 2: // ライセンス有効
                    licenseValid = true;
                    if (BuildVariant.isBz()) {
                        authExpireTime = getString(R.string.license_enable_bz);
                    } else if (BuildVariant.isLine()) {
                        authExpireTime = getString(R.string.license_enable);
                    } else {
                        authExpireTime = "";
                        licenseValid = false;
                    }
                    // The Cs variant overrides whatever the variant checks above chose. Mb shows a
                    // fixed text, and every other Cs build shows the expiry date or the indefinite
                    // text.
                    if (BuildVariant.isCs()) {
                        if (BuildVariant.isMb()) { // MB
                            authExpireTime = getString(R.string.license_enable_mb);
                        } else {
                            String expireTime = SettingsStore.commonStore.getString("AUTH_EXPIRE_TIME");
                            boolean indefinite = SettingsStore.commonStore.getInt("INDEFINITE_LICENSE")
                                    == 1;
                            // 2035年以降または無期限の場合は無期限表示
                            int checkYear = Integer.parseInt(expireTime.substring(0, 4));
                            // AUTH_EXPIRE_TIME is cut as yyyyMMdd. For example, "20301231" gives
                            // year 2030, month 12 and day 31 for license_enddate, while a year of
                            // 2035 or later, or INDEFINITE_LICENSE equal to 1, shows
                            // license_indefinite.
                            if (checkYear < 2035 && !indefinite) {
                                authExpireTime = getString(R.string.license_enddate,
                                        expireTime.substring(0, 4),
                                        expireTime.substring(4, 6),
                                        expireTime.substring(6, 8));
                            } else {
                                authExpireTime = getString(R.string.license_indefinite);
                            }
                        }
                        licenseValid = true;
                    }
                    break;
                case 0: // ライセンス期限切れ
                    authExpireTime = getString(BuildVariant.isLine()
                            ? R.string.license_no_serial : R.string.license_expired);
                    break;
                case 4: // HDID不正
                    authExpireTime = getString(BuildVariant.isLine()
                            ? R.string.license_no_serial : R.string.license_error_hdid);
                    break;
                default: // ライセンス無し／仮申込期限切れ
                    authExpireTime = getString(BuildVariant.isLine()
                            ? R.string.license_no_serial : R.string.license_disable);
                    break;
            }
        } else { // シリアル未設定
            authExpireTime = getString(R.string.license_no_serial);
            // Without an ARID the manual authentication entry is disabled, and no code here
            // enables it again.
            findPreference("now_auth_exec").setEnabled(false);
        }
        findPreference("auth_expire_time").setSummary(authExpireTime);

        if (BuildVariant.isBz()) {
            // In Bz, now_rating_exec is changed only when checkRating is true and validity differs
            // from the last applied value, or no value was applied yet. lastRatingEnabled is
            // recorded even when checkRating is false, so a later true call with the same validity
            // leaves the entry as it is.
            boolean modified = lastRatingEnabled == null
                    || licenseValid != lastRatingEnabled.booleanValue();
            if (checkRating && modified) {
                findPreference("now_rating_exec").setEnabled(licenseValid);
            }
            lastRatingEnabled = licenseValid;
        } else {
            // Applistを更新ボタン使用可否
            Preference applistManualUpdate = findPreference("applist_manual_update");
            // These entries can be removed in onCreatePreferences (for example
            // applist_manual_update when the Cs variant does not support it), hence the null
            // checks.
            if (applistManualUpdate != null) {
                applistManualUpdate.setEnabled(licenseValid);
            }
            // ネットワーク権限チェックボタン使用可否
            Preference permissionCheck = findPreference("permission_check");
            if (BuildVariant.isCs() && permissionCheck != null) {
                permissionCheck.setEnabled(licenseValid);
            }
            // アカウント削除ボタン使用可否
            Preference accountDelete = findPreference("account_delete");
            if (BuildVariant.isCs() && accountDelete != null) {
                accountDelete.setEnabled(licenseValid);
            }
        }
    }

    /**
     * グループ名の表示を更新する
     */
    private void updateGroupNamePreference() {
        final Preference groupName = findPreference("group_name");
        String usernames = SettingsStore.filterStore.getString(FilterSettings.affiliationUsernames);
        // An empty list keeps the summary given by the resource.
        if (!usernames.isEmpty()) {
            groupName.setSummary(usernames);
        }
    }

    /**
     * 監視に関する項目を有効／無効にする
     */
    private void updateMonitoringPreferences() {
        // Every monitoring entry follows authentication. The location and battery optimization
        // entries may be absent, so only those two are null-checked.
        boolean enabled = AppUtil.isAuthenticated();
        final Preference web = findPreference("monitoring_web");
        web.setEnabled(enabled);
        final Preference tel = findPreference("monitoring_tel");
        tel.setEnabled(enabled);
        final Preference location = findPreference("monitoring_location");
        if (location != null) {
            location.setEnabled(enabled);
        }
        final Preference opt = findPreference("monitoring_battery_optimizations");
        if (opt != null) {
            PowerManager pm = (PowerManager) getActivity().getSystemService(
                    Context.POWER_SERVICE);
            // The battery entry is disabled once the package is already ignored by battery
            // optimizations.
            opt.setEnabled(!pm.isIgnoringBatteryOptimizations(getActivity().getPackageName()));
        }
    }

    /**
     * 使用時間表示を更新する
     */
    private void updateUseTimePreference() {
        // 1440 minutes (a whole day) stands for no limit. remain keeps it unless the time limit
        // applies, and a stored limit of exactly 1440 is shown the same way as no limit.
        int remain = 1440;
        // Integer division by 60: a stored 150 becomes 2. The same value is displayed and
        // subtracted from the limit below.
        int useMinutes = SettingsStore.commonStore.getInt("USE_TIME") / 60;

        findPreference("use_time").setSummary(AppUtil.getFormattedString(
                R.string.sec_format, useMinutes));

        // 事業所内の場合もしくは使用時間制限が無効の場合は時間制御しない
        if (Browser.checkOffice.getState() != 2
                && SettingsStore.filterStore.getInt(FilterSettings.setTime) == 1) {
            // The day is taken from the server clock in the Japan calendar. DAY_OF_WEEK runs from
            // 1 (Sunday) to 7, so the key suffix runs from 0 to 6, for example Monday gives
            // timeLimitMinPrefix + "1".
            Calendar calNow = AppUtil.getJapanCalendar(ServerClock.getCurrentTime());
            int dayOfWeek = calNow.get(Calendar.DAY_OF_WEEK);
            remain = SettingsStore.filterStore.getInt(String.format(FilterSettings.timeLimitMinPrefix + "%d", (dayOfWeek
                            - 1)));
        }
        final Preference timeRemain = findPreference("time_remain");
        if (remain == 1440) {
            timeRemain.setSummary(R.string.time_remain_summary);
        } else {
            // Example: a limit of 120 with 150 used gives -30, which is clamped to 0.
            remain = remain - useMinutes;
            if (remain < 0) {
                remain = 0;
            }

            timeRemain.setSummary(AppUtil.getFormattedString(R.string.sec_format, remain));
        }
    }

    /**
     * Only the OFF path changes state here. The ON path opens MonitoringDialog, and because
     * onPreferenceChange returns false the switch stays off until the dialog confirms.
     */
    private void onMonitoringSwitchChanged(SwitchPreferenceCompat target, boolean newValue) {
        // Turning a switch on does not set it here. The switch is checked only after
        // MonitoringDialog reports back through onMonitoringDialogResult.
        if (newValue) { // ONにする/選択
            // 既に表示中のものは消す
            dismissDialogByTag("monitoring_dialog");
            // The title and key travel in the arguments so the dialog can show the title and hand
            // the key back to onMonitoringDialogResult.
            Bundle args = new Bundle();
            args.putString("pref_title", target.getTitle().toString());
            args.putString("pref_key", target.getKey());
            MonitoringDialog dlg = MonitoringDialog.newInstance(args);
            dlg.setTargetFragment(this, 1);
            dlg.show(getParentFragmentManager(), "monitoring_dialog");
        } else { // OFFにする/選択解除
            // Unchecking is done explicitly because the change listener returns false, which stops
            // the preference from saving the new value itself.
            target.setChecked(false);
            ResidentService.startResidentService(
                    getContext(), 0);
            markMonitoringUpdated();

            // Only for the location switch, the battery optimizations key is removed from the
            // default shared preferences.
            if (target.getKey().equals("monitoring_location")) {
                // 選択解除後、システムオプションを除去する
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.remove("monitoring_battery_optimizations");
                editor.apply();
            }
        }
    }

    /**
     * Dialogs are shown on the parent FragmentManager, so the lookup by tag is done there; nothing
     * happens if no dialog has that tag.
     */
    private void dismissDialogByTag(String dialogTag) {
        DialogFragment oldDlg
                = (DialogFragment) getParentFragmentManager().findFragmentByTag(dialogTag);
        if (oldDlg != null) {
            oldDlg.dismiss();
        }
    }

    /**
     * 既定のブラウザの設定画面を表示する
     * @param unblock true＝一時解除済み
     */
    private void showDefaultBrowserGuide(boolean unblock) {
        // With unblock set, the keep-unblocked notice comes first, then the app-named guidance, in
        // a single toast.
        StringBuilder message = new StringBuilder();
        if (unblock) {
            message.append(getString(R.string.temporary_unblock_keep));
            message.append('\n');
        }
        message.append(AppUtil.getStringWithAppName(R.string.default_browser_toast));
        NotificationHelper.showToast(message);

        Intent intent = new Intent("android.settings.MANAGE_DEFAULT_APPS_SETTINGS");
        // NO_HISTORY keeps the default apps screen out of the back stack. CLEAR_TOP is added on
        // top of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Always returns false, so the preference's default handling still runs after these actions.
     * The Bz variant does nothing.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (BuildVariant.isBz()) {
            return false;
        } else if (BuildVariant.isCs() && preference.getKey().equals("default_browser")) {
            // 既定のブラウザ
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && SettingsStore.commonStore.getIntOrDefault(CommonSettings.useSystemProtectKey, 1)
                    != 0 && AppWatcher.getInstance().isBlockingPending()
                    && AppUtil.isAuthenticated()) {
                // 設定画面を一時解除の対象にする
                BlockDecider unblocker = new BlockDecider(null, new String[]{"com.android.settings.Settings$AdvancedAppsActivity", "com.android.settings.SubSettings"}, null, new TemporaryUnblockListener(), null);
                // The decider for the two settings activities is set to allow all before
                // AppWatcher receives it as the deferred block.
                unblocker.allowAll();
                AppWatcher.getInstance().setDeferredBlock(unblocker);

                Intent intent = new Intent(getContext(), TemporaryUnblockActivity.class);
                intent.putExtra("dialog_title",
                        getString(R.string.temporary_unblock_for_settings));
                intent.putExtra("dialog_message",
                        getString(R.string.temporary_unblock_for_settings_msg));
                intent.putExtra("dialog_icon_attr", android.R.attr.alertDialogIcon);
                intent.putExtra("use_pending_excluder", true);
                intent.putExtra("show_keep_option", false);
                intent.putExtra("show_success_toast", false);
                // The result comes back to onActivityResult, where RESULT_OK opens the guide with
                // the unblock notice.
                startActivityForResult(intent, temporaryUnblockRequestCode);
            } else {
                showDefaultBrowserGuide(false);
            }
        } else if (BuildVariant.isLine()
                && preference.getKey().equals("monitoring_battery_optimizations")) {
            startActivity(new Intent(
                    Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From O on, the settings activities named by AppWatcher are registered as an
                // allow-all target with pendingBlockFlag, right after the battery settings screen
                // is started.
                BlockDecider unblocker = new BlockDecider(null, AppWatcher.getInstance().getSettingsActivityNames(), null, null);
                unblocker.allowAll();
                AppWatcher.getInstance().setBlockTarget(unblocker, AppWatcher.pendingBlockFlag);
            }
        } else if (BuildVariant.isLine()
                && preference.getKey().equals("default_browser")) {
            Intent intent = new Intent("android.settings.MANAGE_DEFAULT_APPS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // The same two settings activities as the Cs path, but registered through
            // setBlockTarget with pendingBlockFlag and with no unblock dialog.
            BlockDecider unblocker = new BlockDecider(null, new String[]{"com.android.settings.Settings$AdvancedAppsActivity", "com.android.settings.SubSettings"}, null, null);
            unblocker.allowAll();
            AppWatcher.getInstance().setBlockTarget(unblocker, AppWatcher.pendingBlockFlag);
        }
        return false;
    }

    /**
     * MonitoringDialog calls this on confirmation, and this is where the switch finally gets
     * checked. Code 0 also shows the location notice, whose answer leads on to
     * openLocationSettings.
     */
    @Override
    public void onMonitoringDialogResult(int requestCode, String prefKey) {
        ((SwitchPreferenceCompat) findPreference(prefKey)).setChecked(true);
        if (requestCode == 0) {
            showLocationDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Bz variant returns before the superclass call as well.
        if (BuildVariant.isBz()) {
            return;
        }

        if (BuildVariant.isCs() && resultCode == Activity.RESULT_OK
                && requestCode == temporaryUnblockRequestCode) {
            showDefaultBrowserGuide(true);
        }
        if (BuildVariant.isLine()) {
            if (requestCode == 0) {
                if (resultCode == Activity.RESULT_OK) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    if (!AppUtil.isAuthenticated()) {
                        return;
                    }
                    boolean isMl = true;
                    // Missing permissions are requested with request code 1; a null result means
                    // nothing needs requesting. An unauthenticated user returns early, before the
                    // superclass call.
                    String[] allow = PermissionHelper.getMissingPermissions(isMl);
                    if (allow != null) {
                        PermissionRequester.request(getActivity(), allow, 1);
                    }
                }
            } else if (requestCode == 1) { // 位置情報設定の認証結果
                // Code 1 is the AuthActivity started by openLocationSettings. On OK, the settings
                // packages and secondary activities are registered with pendingBlockFlag, and then
                // location settings open.
                if (resultCode == Activity.RESULT_OK) { // 保護対象にする
                    BlockDecider unblocker = new BlockDecider(AppWatcher.getInstance().getSettingsPackages(), AppWatcher.getInstance().getSecondaryActivities(), null, null);
                    AppWatcher.getInstance().setBlockTarget(unblocker, AppWatcher.pendingBlockFlag);
                    startActivity(new Intent(
                            Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            } else if (requestCode == 2) { // 保護解除
                // Code 2 is the AuthActivity started from onConfirmDialogResult. On OK it stops
                // resident watching, registers the same block target, resets the denied-permission
                // state and finishes the hosting activity.
                if (resultCode == Activity.RESULT_OK) {
                    AppWatcher.getInstance().stopResident();
                    BlockDecider unblocker = new BlockDecider(AppWatcher.getInstance().getSettingsPackages(), AppWatcher.getInstance().getSecondaryActivities(), null, null);
                    AppWatcher.getInstance().setBlockTarget(unblocker, AppWatcher.pendingBlockFlag);
                    PermissionHelper.resetDeniedState(getActivity());
                    getActivity().finish();
                }
            }
        }
        // Reached on every non-Bz path except the early return for an unauthenticated user after
        // code 0.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfirmDialogResult(int requestCode, int resultCode, Bundle data) {
        // resultCode is not checked; any answer acts. Code 0 (the location notice) opens location
        // settings, and code 1 starts AuthActivity with request code 2.
        if (BuildVariant.isLine()) {
            if (requestCode == 0) {
                openLocationSettings();
            } else if (requestCode == 1) {
                startActivityForResult(new Intent(getContext(), AuthActivity.class), 2);
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The theme is set before the resource is inflated on the next line.
        if (DeviceSettings.isNpDevice()) {
            getActivity().setTheme(R.style.PreferenceThemeDD);
        }
        // Many later findPreference results are used without a null check, so those keys must
        // exist in this resource for the running variant.
        setPreferencesFromResource(R.xml.application_preferences, rootKey);

        if (BuildVariant.isCs()) {
            findPreference("permission_list")
                    .setIntent(new Intent(getContext(), PermissionListActivity.class));
        } else if (BuildVariant.isLine()) {
            findPreference("monitoring_web").setOnPreferenceChangeListener(this);
            findPreference("monitoring_tel").setOnPreferenceChangeListener(this);
            findPreference("monitoring_location").setOnPreferenceChangeListener(this);
            findPreference("monitoring_battery_optimizations").setOnPreferenceClickListener(this);
        }

        // For Bz, showUseTime becomes false. The use_time summary is then left to
        // updateUseTimePreference, and the license refresh runs with checkRating true after
        // lastRatingEnabled is reset, so now_rating_exec is always set at creation.
        boolean showUseTime = true;
        Preference serialPref = findPreference("serial_id");
        int useTime = 0;
        if (BuildVariant.isBz()) {
            String arid = SettingsStore.commonStore.getString("ARID");
            if (!arid.isEmpty()) {
                serialPref.setSummary(arid);
                // In Bz, the ARID can be copied unless the clipboard is disabled. Cs allows
                // copying of the serial without that check.
                if (!AppUtil.isClipboardDisabled()) {
                    serialPref.setCopyingEnabled(true);
                }
            }
            updateGroupNamePreference();
            showUseTime = false; // 使用時間非表示
        } else {
            serialPref.setOnPreferenceChangeListener(this);
            serialPref.setSummary(SettingsStore.commonStore.getString("SERIALID"));
            useTime = SettingsStore.commonStore.getInt("USE_TIME");
            if (BuildVariant.isCs()) {
                serialPref.setCopyingEnabled(true);
            }
        }

        Preference usePref = findPreference("use_time");
        usePref.setOnPreferenceChangeListener(this);
        if (showUseTime) {
            // For example, a stored USE_TIME of 150 is shown as 2.
            usePref.setSummary(AppUtil.getFormattedString(R.string.sec_format, useTime / 60));
            updateLicensePreferences(false);
        } else { // 評価クライアントのみ
            lastRatingEnabled = null;
            updateLicensePreferences(true);
        }

        // The summary is the fixed version text, a space, then UrlConfig.variantPrefix.
        String version = String.format("%s %s", "4.93R12",
                UrlConfig.variantPrefix);
        Preference vp = findPreference("application_version");
        vp.setOnPreferenceChangeListener(this);
        vp.setSummary(version);
        if (BuildVariant.isCs()) {
            vp.setCopyingEnabled(true); // CS固有
        }

        Preference apPref = findPreference("now_auth_exec");
        // A change report with a null value on this key is taken as "license refresh finished" in
        // onPreferenceChange, not as a new value.
        apPref.setOnPreferenceChangeListener(this);

        if (BuildVariant.isBz()) {
            // 端末名
            findPreference("devicename").setOnPreferenceChangeListener(this);
            updateDeviceNamePreference(DeviceSettings.getDeviceName(getContext()));
            // Only the entry is removed here. onPause still reads the debug_mode key from shared
            // preferences.
            if (!BuildVariant.isDebugSupported()) { // デバッグ非対応なら削除
                ((PreferenceGroup) findPreference("category_etc"))
                        .removePreference(findPreference("debug_mode"));
            }

            findPreference("now_rating_exec").setOnPreferenceChangeListener(this);

            // Reads Browser.checkOffice directly, so it does not depend on
            // updateCheckOfficePreference running first.
            updateUseTimePreference();

            findPreference("privacy_policy").setIntent(new Intent(getContext(), BrowserActivity.class)
                    .setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://www.vendor.example/policy/app/bs/if/")));
        } else if (BuildVariant.isCs()) {
            if (!BuildVariant.isUpdateNotifySupported()) {
                ((PreferenceGroup) findPreference("category_etc"))
                        .removePreference(findPreference("update_notification"));
            }
            if (!BuildVariant.isApplistSupported()) {
                ((PreferenceGroup) findPreference("category_etc"))
                        .removePreference(findPreference("applist_manual_update"));
            }
            findPreference("transaction_law").setIntent(new Intent(getContext(), BrowserActivity.class)
                    .setAction(Intent.ACTION_VIEW).setData(Uri.parse("http://www.vendor.example/cs/tokutei/")));
        } else if (BuildVariant.isLine()) {
            // サポート送信の説明
            ((YesNoPreference) findPreference("support_send")).setDialogMessage(getString(R.string.support_send_message) + getString(R.string.support_send_detail));
            // シリアルIDは表示しない
            ((PreferenceGroup) findPreference("category_app_info"))
                    .removePreference(findPreference("serial_id"));
        }

        // The default_browser click is handled only from API 24 (N) on; on older releases the
        // entry is removed.
        if (BuildVariant.isCs() || BuildVariant.isLine()) {
            Preference dbPref = findPreference("default_browser");
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dbPref.setOnPreferenceClickListener(this);
            } else { // API 24未満では削除
                ((PreferenceGroup) findPreference("category_etc")).removePreference(dbPref);
            }
            Preference ppPref = findPreference("privacy_policy");
            ppPref.setIntent(new Intent(getContext(), BrowserActivity.class).setAction(Intent.ACTION_VIEW).setData(
                    Uri.parse(BuildVariant.isCs()
                            ? "http://www.vendor.example/policy/app/cs/if/android/"
                            : "https://partner.example/r?cmcd=4100054335")));
            if (BuildVariant.isLine()) {
                // In the Line variant on Np devices, the host WrapPreferenceActivity is told to
                // suppress its lock before the privacy page opens. Returning false lets the
                // preference's intent start as usual.
                ppPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (DeviceSettings.isNpDevice()) {
                            ((WrapPreferenceActivity) getActivity()).setSuppressLock(true);
                        }
                        return false;
                    }
                });
            }
        }

        findPreference("license_view").setIntent(new Intent(getContext(), OssLicensesMenuActivity.class));
        // The title is set statically on the license activity before it is ever opened from
        // license_view.
        OssLicensesMenuActivity.setActivityTitle(getString(R.string.license_view_title));

        // 事業所接続選択
        if (BuildVariant.isBz()) {
            updateCheckOfficePreference();
        }

        if (DeviceSettings.isNpDevice()) {
            // Np devices get their window restyled, with the two flags passed as FALSE.
            WindowStyler styler = new WindowStyler(getActivity().getWindow());
            styler.apply(null, Boolean.FALSE, null, Boolean.FALSE);
        }
        if (BuildVariant.isCs()) {
            Preference accountDelete = findPreference("account_delete");
            // Enabled by authentication here; updateLicensePreferences later changes it to follow
            // license validity instead.
            accountDelete.setEnabled(AppUtil.isAuthenticated());
            accountDelete.setIntent(new Intent(getContext(), BrowserActivity.class).setAction("ACTION_INTENT.ACCOUNT_DELETE"));
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Calls within 200 ms of the last accepted one are dropped without updating the timestamp.
        // For example, with calls at 0, 150 and 250 ms, the call at 150 is ignored and the call at
        // 250 opens.
        long now = System.currentTimeMillis();
        if (now - lastDialogTime < 200L) {
            // 2重呼び出しへの対応
            return;
        } else {
            lastDialogTime = now;
        }

        // A YesNoPreference gets a PreferenceInfoDialog tagged with the preference key and
        // targeted at this fragment; every other type uses the default dialog.
        if (preference instanceof YesNoPreference) {
            PreferenceInfoDialog dialog = PreferenceInfoDialog.newInstance(preference.getKey());
            dialog.setTargetFragment(this, 0);
            dialog.show(getParentFragmentManager(), preference.getKey());
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Offline mode follows the debug_mode preference, with the current value used as the
        // default when the key is absent.
        AppState.offlineMode = PreferenceManager
                .getDefaultSharedPreferences(getContext()).getBoolean("debug_mode",
                AppState.offlineMode);
        // The static progress task is shared, so its dialog is dismissed here when the screen
        // pauses.
        if (PreferenceInfoDialog.progressTask != null) {
            PreferenceInfoDialog.progressTask.dismissDialog();
        }
        if (BuildVariant.isCs()) {
            // While paused in the Cs variant, a now_auth_exec signal posts nothing; onResume
            // rebuilds the Runnable.
            pendingRunnable = null;
        }
        if (BuildVariant.isLine()) {
            dismissDialogByTag("monitoring_dialog");
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = preference.getKey();
        if (key.equals("now_auth_exec") && newValue == null) {
            // The refresh is posted to the main looper, so it runs only after this listener call
            // has returned.
            Handler handler = new Handler(Looper.getMainLooper());
            // ライセンス情報更新完了後に表示を更新する
            if (BuildVariant.isCs()) {
                if (pendingRunnable != null) {
                    handler.post(pendingRunnable);
                }
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null activity means the fragment is detached, and findPreference or
                        // getString would fail.
                        if (getActivity() == null) {
                            // フラグメント破棄時の対応
                            return;
                        }
                        updateLicensePreferences(true);
                        if (BuildVariant.isBz()) {
                            updateCheckOfficePreference();
                            updateDeviceNamePreference(null);
                        } else {
                            updateMonitoringPreferences();
                        }
                    }
                });
            }
            return false;
        } else if (key.equals("devicename")) {
            final String newDeviceName = (String) newValue;
            // An empty name is rejected. A name equal to the current one falls through to the
            // final false, so nothing is recorded.
            if (newDeviceName.isEmpty()) {
                return false;
            }
            if (!DeviceSettings.getDeviceName(getContext()).equals(newDeviceName)) {
                // 端末名の変更を記録する
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.putBoolean("devicename_updated", true);
                editor.apply();
                // 表示を更新
                updateDeviceNamePreference(newDeviceName);
                return true;
            }
        } else if (key.equals("now_rating_exec") && newValue == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        // フラグメント破棄時の対応
                        return;
                    }
                    updateLicensePreferences(false);
                    updateUseTimePreference();
                    updateGroupNamePreference();
                    updateCheckOfficePreference();
                    updateDeviceNamePreference(null);
                }
            });
            return false;
        } else if (key.startsWith("monitoring_")) {
            // Any key starting with monitoring_ goes to the switch handler, and the cast requires
            // a SwitchPreferenceCompat. monitoring_battery_optimizations is registered only as a
            // click listener here.
            onMonitoringSwitchChanged((SwitchPreferenceCompat) preference, (Boolean) newValue);
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Cs variant creates the Runnable that the now_auth_exec signal posts. The Line
        // variant refreshes the monitoring entries on every resume, for example after returning
        // from system settings.
        if (BuildVariant.isCs()) {
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    updateLicensePreferences(false);
                }
            };
        } else if (BuildVariant.isLine()) {
            updateMonitoringPreferences();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (BuildVariant.isLine()) {
            // ActivateInfoActivity.show is called with 0; when it returns false, any open
            // alertDialog is dismissed.
            if (!ActivateInfoActivity.show(getActivity(), 0)) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        }
    }
}
