/*
 * Builds a plain-text support report about the device and the app's stored settings, which
 * buildReport returns as one String. buildReport appends section builders in a fixed order. Each
 * section reads static shared state: appContext, the commonStore, filterStore, exceptStore and
 * bookmark stores, default SharedPreferences, and singletons such as AppWatcher. BuildVariant
 * checks decide which sections and lines appear. The logcat dump comes last and is cut from its
 * start by trimToBytes, so it fits the byte budget left after the other text. memoryInfo and
 * trimToBytes are public as well and can be called on their own.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import app.device.AppState;
import app.device.BookmarkSettings;
import app.device.CommonSettings;
import app.device.DeviceSettings;
import app.device.FilterSettings;
import app.device.UrlConfig;
import variant.BuildVariant;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.ServerClock;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.blocker.PackageResolver;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.browser.BrowserFunc;
import jp.co.obranix.consumer.ifilter.browser.BrowserSettings;
import jp.co.obranix.consumer.ifilter.http_client.DownloadUtil;

import static app.device.AppState.appContext;
import static app.device.SettingsStore.bookmark;
import static app.device.SettingsStore.commonStore;
import static app.device.SettingsStore.exceptStore;
import static app.device.SettingsStore.filterStore;

public abstract class SupportUtil {

    /**
     * Arguments for Runtime.exec in readSystemLog. "-d" makes logcat print the buffered log and
     * exit instead of streaming, so the read loop reaches end of stream. "-v time" puts a
     * timestamp on each line.
     */
    private static final String[] logcatArgs = new String[]{"logcat", "-d", "-v", "time"};

    /**
     * Collects build constants, the local IP address from AppUtil, SIM data and the default
     * WebView user agent, one "KEY:value" line per item. The extra newline at the end leaves a
     * blank line before the next section in buildReport.
     */
    private static StringBuilder deviceInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("[端末情報]");
        sb.append("\n");
        sb.append("IPADDRESS:");
        sb.append(AppUtil.getLocalIpAddress());
        sb.append("\n");
        sb.append("BRAND:");
        sb.append(Build.BRAND);
        sb.append("\n");
        sb.append("RELEASE_VERSION:");
        sb.append(Build.VERSION.RELEASE);
        sb.append("\n");
        sb.append("CODENAME:");
        sb.append(Build.VERSION.CODENAME);
        sb.append("\n");
        sb.append("CPU_ABI:");
        // Every supported ABI is written in Build's order, each followed by a comma, so the line
        // keeps a trailing comma, e.g. "arm64-v8a,armeabi-v7a,".
        for (String cpuInfo : Build.SUPPORTED_ABIS) {
            sb.append(cpuInfo);
            sb.append(',');
        }
        sb.append('\n');
        sb.append("HOST:");
        sb.append(Build.HOST);
        sb.append("\n");
        sb.append("MANUFACTURER:");
        sb.append(Build.MANUFACTURER);
        sb.append("\n");
        sb.append("USER:");
        sb.append(Build.USER);
        sb.append("\n");
        sb.append("DEVICE:");
        sb.append(Build.DEVICE);
        sb.append("\n");
        // The device type line comes from DeviceSettings and is written only when
        // BuildVariant.isVariantN() is true.
        if (BuildVariant.isVariantN()) {
            sb.append("DEVICE_TYPE:");
            sb.append(DeviceSettings.getDeviceType());
            sb.append('\n');
        }
        sb.append("MODEL:");
        sb.append(Build.MODEL);
        sb.append("\n");
        sb.append("VERSION SDK:");
        sb.append(Build.VERSION.SDK_INT);
        sb.append("\n");
        sb.append("SECURITY PATCH:");
        sb.append(Build.VERSION.SECURITY_PATCH);
        sb.append('\n');
        // These placeholders and -1 stay in the report when getSystemService gives no
        // TelephonyManager, so the three SIM lines are written in every case.
        String simOperator = "(未取得)";
        String simOperatorName = "(未取得)";
        int simState = -1;
        TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null ){
            simOperator = tm.getSimOperator();
            simOperatorName = tm.getSimOperatorName();
            simState = tm.getSimState();
        }
        sb.append("SIM_OPERATOR:");
        sb.append(simOperator);
        sb.append("\n");
        sb.append("SIM_OPERATOR_NAME:");
        sb.append(simOperatorName);
        sb.append("\n");
        sb.append("SIM_STATE:");
        sb.append(simState);
        sb.append("\n");
        // Locale.US fixes the formatting rules for this line whatever the device locale is. Unlike
        // the other keys, the fingerprint is wrapped in brackets instead of following a colon.
        sb.append(String.format(java.util.Locale.US, "FINGERPRINT[%s]\n", Build.FINGERPRINT));
        sb.append("USER_AGENT:");
        // WebSettings.getDefaultUserAgent needs a Context and returns the user agent string a new
        // WebView would send.
        sb.append(WebSettings.getDefaultUserAgent(appContext));
        sb.append('\n');
        // Under isVariantL only, power save mode and battery optimization are reported. The second
        // value is negated, so "true" means the fixed package name is not exempt from battery
        // optimization.
        if (BuildVariant.isVariantL()) {
            PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            sb.append("POWER_SAVE:");
            sb.append(powerManager.isPowerSaveMode());
            sb.append('\n');
            sb.append("BATTERY_OPTIMIZATIONS:");
            sb.append(!powerManager.isIgnoringBatteryOptimizations("jp.co.obranix.business.ifilter.gpr"));
            sb.append('\n');
        }
        sb.append('\n');
        return sb;
    }

    /**
     * Reports the AppWatcher singleton's mode, monitor states and record dump, then the stored
     * category versions and the default home, browser and dialer packages. Only buildReport under
     * isVariantB includes it. The 32768-char capacity only sets the starting size, and the builder
     * still grows if dumpRecords is longer.
     */
    private static StringBuilder appBlockerSettings() {
        StringBuilder sb = new StringBuilder(32768);
        sb.append("[アプリケーション禁止設定]");
        sb.append("\n");
        sb.append("mode:");
        // The mode value is used directly as an index into deviceModeNames.
        sb.append(AppWatcher.deviceModeNames[AppWatcher.getInstance().deviceModeValue()]);
        sb.append('\n');
        if (BuildVariant.isVariantL()) {
            sb.append("status:");
            sb.append(AppWatcher.getInstance().screenMonitorState());
            sb.append('\n');
            sb.append("background status:");
            sb.append(AppWatcher.getInstance().powerMonitorState());
            sb.append('\n');
            sb.append("device admin status:");
            sb.append(AppWatcher.getInstance().settingsMonitorState());
            sb.append('\n');
        }
        sb.append("CATEGORY_APP_VERSION:");
        sb.append(commonStore.getInt("CATEGORY_APP_VERSION"));
        sb.append("\n");
        sb.append("CATEGORY_DB_VERSION:");
        sb.append(commonStore.getInt("CATEGORY_DB_VERSION"));
        sb.append("\n");
        // dumpRecords output is appended as given, with no key prefix, followed by one newline.
        sb.append(AppWatcher.getInstance().dumpRecords());
        sb.append('\n');
        sb.append("[デフォルトアプリ]\n");
        sb.append("home:");
        // Each element of residentList is cast to String, so a non-String entry would throw
        // ClassCastException. Every package is followed by a comma, leaving a trailing one.
        for (Object pkg : AppWatcher.getInstance().residentList()) {
            sb.append((String) pkg);
            sb.append(',');
        }
        sb.append('\n');
        sb.append("browser:");
        sb.append(PackageResolver.getDefaultBrowserPackage(appContext));
        sb.append('\n');
        sb.append("dial:");
        sb.append(PackageResolver.getDefaultDialerPackage(appContext));
        // Two newlines end the dialer line and add the blank separator line in one append.
        sb.append("\n\n");
        return sb;
    }

    /**
     * Dumps privacy, auto-initialize, environment, bookmark, filter exception, canceller server
     * and D content settings, in that order. Values come from filterStore, commonStore, bookmark,
     * exceptStore and default SharedPreferences. Labels are the settings constants' own values
     * plus a colon, so renaming a constant's value changes the report text. Only buildReport under
     * isVariantA includes it.
     */
    private static StringBuilder configSettings() {
        StringBuilder sb = new StringBuilder();
        sb.append("[プライバシー設定]");
        sb.append("\n");
        sb.append(FilterSettings.privateBrowse + ":");
        sb.append(filterStore.getInt(FilterSettings.privateBrowse));
        sb.append("\n");
        sb.append(FilterSettings.useCookie + ":");
        sb.append(filterStore.getInt(FilterSettings.useCookie));
        sb.append("\n");
        sb.append(FilterSettings.thirdPartyCookieEnable + ":");
        sb.append(filterStore.getInt(FilterSettings.thirdPartyCookieEnable));
        sb.append('\n');
        sb.append("\n");
        sb.append("[自動初期化]");
        sb.append("\n");
        sb.append(FilterSettings.useAutoInitialize + ":");
        sb.append(filterStore.getInt(FilterSettings.useAutoInitialize));
        sb.append("\n");
        sb.append(FilterSettings.autoInitializeTimingVer2 + ":");
        sb.append(filterStore.getInt(FilterSettings.autoInitializeTimingVer2));
        sb.append("\n");
        sb.append(FilterSettings.useInitializeTimeSpan + ":");
        sb.append(filterStore.getInt(FilterSettings.useInitializeTimeSpan));
        sb.append("\n");
        sb.append(FilterSettings.initializeTimeSpan + ":");
        sb.append(filterStore.getInt(FilterSettings.initializeTimeSpan));
        sb.append("\n");
        sb.append(FilterSettings.autoInitializeClipboardEnable + ":");
        sb.append(filterStore.getInt(FilterSettings.autoInitializeClipboardEnable));
        sb.append("\n");
        sb.append(FilterSettings.autoInitializeCookieEnable + ":");
        sb.append(filterStore.getInt(FilterSettings.autoInitializeCookieEnable));
        sb.append("\n");
        sb.append(FilterSettings.autoInitializeHistoryEnable + ":");
        sb.append(filterStore.getInt(FilterSettings.autoInitializeHistoryEnable));
        sb.append("\n");
        sb.append(FilterSettings.autoInitializeCacheEnable + ":");
        sb.append(filterStore.getInt(FilterSettings.autoInitializeCacheEnable));
        sb.append("\n");
        sb.append("\n");
        sb.append("[環境設定]");
        sb.append("\n");
        sb.append(CommonSettings.clipboardEnableKey + ":");
        sb.append(commonStore.getString(CommonSettings.clipboardEnableKey));
        sb.append("\n");
        sb.append(CommonSettings.downloadEnableKey + ":");
        sb.append(commonStore.getString(CommonSettings.downloadEnableKey));
        sb.append("\n");
        sb.append(CommonSettings.urlEditEnableKey + ":");
        sb.append(commonStore.getInt(CommonSettings.urlEditEnableKey));
        sb.append("\n");
        sb.append(CommonSettings.untrustedSiteAccessEnableKey + ":");
        sb.append(commonStore.getInt(CommonSettings.untrustedSiteAccessEnableKey));
        sb.append("\n");
        sb.append(CommonSettings.untrustedSiteAccessEnableVer2Key + ":");
        sb.append(commonStore.getInt(CommonSettings.untrustedSiteAccessEnableVer2Key));
        sb.append('\n');
        sb.append(CommonSettings.startpageEditEnableKey + ":");
        sb.append(commonStore.getInt(CommonSettings.startpageEditEnableKey));
        sb.append('\n');
        sb.append(CommonSettings.startpageUrlKey + ":");
        sb.append(commonStore.getString(CommonSettings.startpageUrlKey));
        sb.append('\n');
        sb.append(CommonSettings.screenshotEnableKey + ":");
        sb.append(commonStore.getInt(CommonSettings.screenshotEnableKey));
        sb.append('\n');
        sb.append(CommonSettings.popupBlockModeKey + ":");
        sb.append(commonStore.getInt(CommonSettings.popupBlockModeKey));
        sb.append('\n');
        sb.append(FilterSettings.mixContentsEnable + ":");
        sb.append(filterStore.getInt(FilterSettings.mixContentsEnable));
        sb.append('\n');
        sb.append(FilterSettings.useLinkageApp + ":");
        sb.append(filterStore.getInt(FilterSettings.useLinkageApp));
        sb.append('\n');
        sb.append(FilterSettings.pcnameEditEnable + ":");
        sb.append(filterStore.getInt(FilterSettings.pcnameEditEnable));
        sb.append('\n');
        sb.append(FilterSettings.environmentOption + ":");
        sb.append(filterStore.getInt(FilterSettings.environmentOption));
        sb.append('\n');
        sb.append("\n");
        sb.append("[ブックマーク設定]");
        sb.append("\n");
        sb.append(BookmarkSettings.bookmarkVersionKey + ":");
        sb.append(bookmark.getInt(BookmarkSettings.bookmarkVersionKey));
        sb.append("\n");
        sb.append(CommonSettings.bookmarkOptionKey + ":");
        sb.append(commonStore.getInt(CommonSettings.bookmarkOptionKey));
        sb.append("\n");
        // The stored count drives the loop below. Entries are read by formatting
        // bookmarkDataKeyFormat with indexes 0 to count-1, so a count of zero or less prints no
        // entries.
        int bookmarkCount = bookmark.getInt(BookmarkSettings.bookmarkCountKey);
        sb.append(BookmarkSettings.bookmarkCountKey + ":");
        sb.append(bookmarkCount);
        sb.append("\n");
        if (bookmarkCount > 0) {
            for (int idx = 0; idx < bookmarkCount; idx++) {
                // The key is formatted twice, once for the label and once for the lookup, and both
                // calls give the same string for the same idx.
                sb.append((String.format(BookmarkSettings.bookmarkDataKeyFormat, idx)) + ":");
                sb.append(bookmark.getString(String.format(BookmarkSettings.bookmarkDataKeyFormat, idx)));
                sb.append("\n");
            }
        }
        sb.append("\n");
        sb.append("[フィルター除外設定]");
        sb.append('\n');
        sb.append(FilterSettings.useExceptAuthority + ":");
        sb.append(filterStore.getInt(FilterSettings.useExceptAuthority));
        sb.append('\n');
        sb.append("soho_except_authority_version:");
        sb.append(exceptStore.getInt("soho_except_authority_version"));
        sb.append('\n');
        // Exception entries use three-digit zero-padded keys. With a count of 3, the loop reads
        // soho_except_authority_data_000, _001 and _002. A zero or negative count writes no entry
        // lines.
        int cnt = exceptStore.getInt("soho_except_authority_count");
        sb.append("soho_except_authority_count:");
        sb.append(cnt);
        sb.append('\n');
        for (int idx = 0; idx < cnt; idx++) {
            String key = String.format("soho_except_authority_data_%03d", idx);
            sb.append(key + ":");
            sb.append(exceptStore.getString(key));
            sb.append('\n');
        }
        sb.append('\n');
        // The canceller server block prints the enable flag, host and port from filterStore, then
        // the state reported by the static Browser.checkOffice object.
        sb.append("[キャンセラサーバ設定]").append('\n');
        sb.append(FilterSettings.useCancelServer + ":").append(filterStore.getInt(FilterSettings.useCancelServer)).append('\n');
        sb.append(FilterSettings.cancelServerHost + ":").append(filterStore.getString(FilterSettings.cancelServerHost)).append('\n');
        sb.append(FilterSettings.cancelServerPort + ":").append(filterStore.getInt(FilterSettings.cancelServerPort)).append('\n');
        sb.append("state:").append(Browser.checkOffice.getState()).append('\n');
        sb.append('\n');
        sb.append("[Dコンテンツ]\n");
        sb.append(CommonSettings.useDContentsKey + ":").append(commonStore.getInt(CommonSettings.useDContentsKey)).append('\n');
        sb.append(FilterSettings.contentsUpdateTime + ":").append(filterStore.getLong(FilterSettings.contentsUpdateTime)).append('\n');
        // -1 is printed when d_contents_token_time has never been stored in the default
        // SharedPreferences.
        sb.append("d_contents_token_time:").append(PreferenceManager.getDefaultSharedPreferences(appContext).getLong("d_contents_token_time", -1)).append('\n');
        sb.append('\n');
        return sb;
    }
    /**
     * Reports the ServerClock time stamp and the same instant as a Japan calendar date and time.
     * It then gives the BrowserSettings values for text size, popup handling, images, start page,
     * form data and geolocation, plus AppState.debugMode.
     */
    private static StringBuilder browserSettings() {
        StringBuilder sb = new StringBuilder(512);
        sb.append("[ブラウザ設定]");
        sb.append("\n");

        BrowserSettings browserSettings = BrowserSettings.getInstance(appContext);

        // The stamp comes from ServerClock.getCurrentTime() and is printed as raw milliseconds,
        // before the calendar form below.
        long utcMillis = ServerClock.getCurrentTime();
        sb.append("ローカルタイムスタンプ:");
        sb.append(utcMillis);
        sb.append("\n");
        Calendar cal = AppUtil.getJapanCalendar(utcMillis);
        sb.append("ローカル時間:");
        // Calendar.MONTH is zero-based, hence the +1. No field is zero-padded, so the third of
        // March at 9:05:07 prints its month as 3 and its time as 9:5:7.
        sb.append(cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + " " +
                cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND));


        sb.append("\n");
        sb.append("テキストサイズ:");
        // The text size is printed through its own toString() result.
        sb.append(browserSettings.getTextSize().toString());
        sb.append("\n");
        // Under isVariantA the popup line is the raw "block_popup_mode" preference string, empty
        // if unset. Other variants print whether JavaScript may open windows automatically.
        if (BuildVariant.isVariantA()) {
            sb.append("ポップアップ:");
            sb.append(PreferenceManager.getDefaultSharedPreferences(appContext).getString("block_popup_mode", ""));
            sb.append('\n');
        } else {
            sb.append("ポップアップウィンドウをブロック:");
            sb.append(browserSettings.getJavaScriptCanOpenWindowsAutomatically());
            sb.append("\n");
        }

        sb.append("画像の読み込み:");
        sb.append(browserSettings.getLoadsImagesAutomatically());
        sb.append("\n");
        sb.append("スタートページ設定:");
        sb.append(browserSettings.getHomePage());
        sb.append("\n");
        sb.append("フォームデータを保存:");
        sb.append(browserSettings.getSaveFormData());
        sb.append("\n");
        sb.append("位置情報を有効にする:");
        sb.append(browserSettings.getGeolocationEnabled());
        sb.append("\n");
        sb.append("デバッグモード:");
        sb.append(AppState.debugMode);
        sb.append("\n");
        // Under isVariantA the label is a string resource. The stored "download_for_vpn" flag
        // falls back to DownloadUtil.isVpnDownloadEnabled() when the preference is absent.
        if (BuildVariant.isVariantA()) {
            sb.append(AppUtil.getStringResource(R.string.pref_download_for_vpn));
            sb.append(':');
            sb.append(PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("download_for_vpn", DownloadUtil.isVpnDownloadEnabled()));
            sb.append('\n');
        }
        sb.append("\n");
        return sb;
    }

    /**
     * Writes the fixed version code and name, then identifiers, authentication state, server
     * endpoints and protection keys read from commonStore. Which keys appear depends on
     * isVariantA, isVariantL and isVariantN.
     */
    private static StringBuilder commonSettings() {
        StringBuilder sb = new StringBuilder(512);
        sb.append("[共通設定]");
        sb.append("\n");
        sb.append("VERSION CODE:");
        sb.append(493120);
        sb.append("\n");
        sb.append("VERSION NAME:");
        // The version name is the literal joined to UrlConfig.variantPrefix with one space, and
        // trim() strips surrounding whitespace from the joined result.
        sb.append(String.format("%s %s", "4.93R12", UrlConfig.variantPrefix).trim());
        sb.append("\n");
        sb.append("SERIALID:");
        sb.append(commonStore.getString("SERIALID"));
        sb.append("\n");

        sb.append("ARID:");
        sb.append(commonStore.getString("ARID"));
        sb.append("\n");

        sb.append("HDID:");
        sb.append(commonStore.getString("HDID"));
        sb.append("\n");
        // SUB_HDID is written only under isVariantL, directly after HDID.
        if (BuildVariant.isVariantL()) sb.append("SUB_HDID:").append(commonStore.getString("SUB_HDID")).append("\n");

        sb.append("AUTH_STATUS:");
        sb.append(commonStore.getString("AUTH_STATUS"));
        sb.append("\n");
        sb.append("AUTH_EXPIRE_TIME:");
        sb.append(commonStore.getString("AUTH_EXPIRE_TIME"));
        sb.append("\n");
        if (BuildVariant.isVariantA()) {
            sb.append("AUTH_LAST_UPDATE:");
            sb.append(commonStore.getString("AUTH_LAST_UPDATE"));
            sb.append("\n");
        }
        // isVariantN reports MANAGE_PASSWORD_CACHE and every other variant reports
        // MANAGE_PASSWORD, so exactly one of the two lines is written.
        if (BuildVariant.isVariantN()) {
            sb.append("MANAGE_PASSWORD_CACHE:");
            sb.append(commonStore.getString("MANAGE_PASSWORD_CACHE"));
            sb.append("\n");
        } else {
            sb.append("MANAGE_PASSWORD:");
            sb.append(commonStore.getString("MANAGE_PASSWORD"));
            sb.append("\n");
        }
        // USE_TIME is divided by 60 with integer division and printed with a minutes suffix. A
        // stored 125 prints as 2, and the remainder is dropped.
        int useMinutes = commonStore.getInt("USE_TIME") / 60;
        sb.append("USE_TIME:");
        sb.append(AppUtil.intToString(useMinutes));
        sb.append("分\n");
        sb.append("ARS_SERVER_HOST:");
        sb.append(commonStore.getString("ARS_SERVER_HOST"));
        sb.append("\n");
        sb.append("ARS_SERVER_PORT:");
        sb.append(commonStore.getString("ARS_SERVER_PORT"));
        sb.append("\n");

        // The receiver host line appears only for isVariantL or isVariantN, while the port line
        // below is written for all variants.
        if (BuildVariant.isVariantL() || BuildVariant.isVariantN()) {
            sb.append("RECEIVER_SERVER_HOST:");
            sb.append(commonStore.getString("RECEIVER_SERVER_HOST"));
            sb.append("\n");
        }
        sb.append("RECEIVER_SERVER_PORT:");
        sb.append(commonStore.getString("RECEIVER_SERVER_PORT"));
        sb.append("\n");
        if (BuildVariant.isVariantL() || BuildVariant.isVariantN()) {
            // The protection keys are read with getString, and the interval and location history
            // keys are added only under isVariantL.
            sb.append(CommonSettings.useSystemProtectKey + ":").append(commonStore.getString(CommonSettings.useSystemProtectKey)).append("\n");
            sb.append(CommonSettings.useDeviceAdminKey + ":").append(commonStore.getString(CommonSettings.useDeviceAdminKey)).append("\n");
            if (BuildVariant.isVariantL()) {
                sb.append(CommonSettings.checkIntervalKey + ":").append(commonStore.getString(CommonSettings.checkIntervalKey)).append("\n");
                sb.append(CommonSettings.locationHistoryKey + ":").append(commonStore.getString(CommonSettings.locationHistoryKey)).append("\n");
            }
        }
        sb.append(CommonSettings.commonVersionKey + ":").append(commonStore.getString(CommonSettings.commonVersionKey)).append("\n");
        sb.append("\n");
        return sb;
    }

    /**
     * Reports the total and available size of the file system holding the external storage
     * directory, using StatFs and formatBytes.
     */
    private static StringBuilder storageInfo() {
        StringBuilder sb = new StringBuilder();
        StatFs stat;

        long totalDisk, freeDisk;
        // The path is resolved before the try block, so only the StatFs construction and reads
        // below are guarded.
        String diskPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        sb.append("[ファイルシステム情報]");
        sb.append('\n');

        try {
            stat = new StatFs(diskPath);

            // The int block size is widened to long before multiplying, because block size times
            // block count can exceed int. For example, 4096-byte blocks times 1,000,000 blocks is
            // 4,096,000,000, which is above Integer.MAX_VALUE.
            totalDisk = (long) stat.getBlockSize() * stat.getBlockCount();
            // Free space uses getAvailableBlocks, the free blocks available to applications, so it
            // can be lower than the file system's total free blocks.
            freeDisk = (long) stat.getBlockSize() * stat.getAvailableBlocks();

            sb.append("TOTAL DISK:");
            sb.append(formatBytes(totalDisk));
            sb.append('\n');
            sb.append("FREE DISK:");
            sb.append(formatBytes(freeDisk));
            sb.append('\n');

        } catch (IllegalArgumentException ie) {
            // StatFs throws IllegalArgumentException for a path it cannot stat. The section then
            // holds only ERROR and no size lines.
            sb.append("ERROR\n");
        }
        sb.append('\n');

        return sb;
    }


    /**
     * Dumps the filter version and block state, cancel counters, per-slot time limits and time
     * strings, YouTube flags and process-block settings from filterStore and AppState. The time
     * limit, time string and location time groups each run from slot 0 to slot 6 in order.
     * Location times and notifyTimeLimit are written only for isVariantL or isVariantN.
     */
    private static StringBuilder filterSettings() {
        StringBuilder sb = new StringBuilder();
        sb.append("[フィルター設定]");
        sb.append("\n");
        sb.append(FilterSettings.filterVersion + ":");
        sb.append(filterStore.getInt(FilterSettings.filterVersion));
        sb.append("\n");
        sb.append(FilterSettings.blockMode + ":");
        sb.append(filterStore.getInt(FilterSettings.blockMode));
        sb.append("\n");
        sb.append(FilterSettings.blockCancel + ":");
        sb.append(filterStore.getInt(FilterSettings.blockCancel));
        sb.append("\n");
        sb.append(FilterSettings.blockComment + ":");
        sb.append(filterStore.getString(FilterSettings.blockComment));
        sb.append("\n");
        sb.append(FilterSettings.blockOff + ":");
        sb.append(filterStore.getInt(FilterSettings.blockOff));
        sb.append("\n");
        sb.append(FilterSettings.blockState + ":");
        sb.append(filterStore.getInt(FilterSettings.blockState));
        sb.append("\n");
        sb.append(FilterSettings.blockType + ":");
        sb.append(filterStore.getInt(FilterSettings.blockType));
        sb.append("\n");
        sb.append(FilterSettings.countCancelTimer + ":");
        sb.append(filterStore.getInt(FilterSettings.countCancelTimer));
        sb.append("\n");
        sb.append(FilterSettings.countCancelUrlNg + ":");
        sb.append(filterStore.getInt(FilterSettings.countCancelUrlNg));
        sb.append("\n");
        sb.append(FilterSettings.countCancelUrlOk + ":");
        sb.append(filterStore.getInt(FilterSettings.countCancelUrlOk));
        sb.append("\n");
        sb.append(FilterSettings.invincibleTime + ":");
        // invincibleTime is read with getLong and printed as the raw number, not as a date.
        sb.append(filterStore.getLong(FilterSettings.invincibleTime));
        sb.append("\n");
        sb.append(FilterSettings.timeLimitMin0 + ":");
        sb.append(filterStore.getInt(FilterSettings.timeLimitMin0));
        sb.append("\n");
        sb.append(FilterSettings.timeLimitMin1 + ":");
        sb.append(filterStore.getInt(FilterSettings.timeLimitMin1));
        sb.append("\n");
        sb.append(FilterSettings.timeLimitMin2 + ":");
        sb.append(filterStore.getInt(FilterSettings.timeLimitMin2));
        sb.append("\n");
        sb.append(FilterSettings.timeLimitMin3 + ":");
        sb.append(filterStore.getInt(FilterSettings.timeLimitMin3));
        sb.append("\n");
        sb.append(FilterSettings.timeLimitMin4 + ":");
        sb.append(filterStore.getInt(FilterSettings.timeLimitMin4));
        sb.append("\n");
        sb.append(FilterSettings.timeLimitMin5 + ":");
        sb.append(filterStore.getInt(FilterSettings.timeLimitMin5));
        sb.append("\n");
        sb.append(FilterSettings.timeLimitMin6 + ":");
        sb.append(filterStore.getInt(FilterSettings.timeLimitMin6));
        sb.append("\n");
        sb.append(FilterSettings.strTime0 + ":");
        sb.append(filterStore.getString(FilterSettings.strTime0));
        sb.append("\n");
        sb.append(FilterSettings.strTime1 + ":");
        sb.append(filterStore.getString(FilterSettings.strTime1));
        sb.append("\n");
        sb.append(FilterSettings.strTime2 + ":");
        sb.append(filterStore.getString(FilterSettings.strTime2));
        sb.append("\n");
        sb.append(FilterSettings.strTime3 + ":");
        sb.append(filterStore.getString(FilterSettings.strTime3));
        sb.append("\n");
        sb.append(FilterSettings.strTime4 + ":");
        sb.append(filterStore.getString(FilterSettings.strTime4));
        sb.append("\n");
        sb.append(FilterSettings.strTime5 + ":");
        sb.append(filterStore.getString(FilterSettings.strTime5));
        sb.append("\n");
        sb.append(FilterSettings.strTime6 + ":");
        sb.append(filterStore.getString(FilterSettings.strTime6));
        sb.append("\n");
        sb.append(FilterSettings.setTime + ":");
        sb.append(filterStore.getInt(FilterSettings.setTime));
        sb.append("\n");
        // notifyTimeLimit is written for isVariantL or isVariantN only, between setTime and the
        // YouTube lines.
        if (BuildVariant.isVariantL() || BuildVariant.isVariantN()) {
            sb.append(FilterSettings.notifyTimeLimit + ":");
            sb.append(filterStore.getInt(FilterSettings.notifyTimeLimit));
            sb.append("\n");
        }

        sb.append("allow embed youtube:");
        // The YouTube values come from the static AppState fields, not from filterStore.
        sb.append(AppState.allowEmbedYoutube);
        sb.append('\n');
        sb.append("youtube rating expire time:");
        // The expiry is wrapped in java.util.Date, whose toString prints it in the device's
        // default time zone, unlike the Japan calendar used in browserSettings.
        sb.append(new Date(AppState.youtubeRatingExpireTime));
        sb.append('\n');
        if (BuildVariant.isVariantL() || BuildVariant.isVariantN()) {
            sb.append(FilterSettings.locationTime0 + ":");
            sb.append(filterStore.getString(FilterSettings.locationTime0));
            sb.append("\n");
            sb.append(FilterSettings.locationTime1 + ":");
            sb.append(filterStore.getString(FilterSettings.locationTime1));
            sb.append("\n");
            sb.append(FilterSettings.locationTime2 + ":");
            sb.append(filterStore.getString(FilterSettings.locationTime2));
            sb.append("\n");
            sb.append(FilterSettings.locationTime3 + ":");
            sb.append(filterStore.getString(FilterSettings.locationTime3));
            sb.append("\n");
            sb.append(FilterSettings.locationTime4 + ":");
            sb.append(filterStore.getString(FilterSettings.locationTime4));
            sb.append("\n");
            sb.append(FilterSettings.locationTime5 + ":");
            sb.append(filterStore.getString(FilterSettings.locationTime5));
            sb.append("\n");
            sb.append(FilterSettings.locationTime6 + ":");
            sb.append(filterStore.getString(FilterSettings.locationTime6));
            sb.append("\n");
        }
        // useProcessBlock is written for every variant.
        sb.append(FilterSettings.useProcessBlock + ":");
        sb.append(filterStore.getInt(FilterSettings.useProcessBlock));
        sb.append("\n");
        // isVariantA prints filterFatalMode and every other variant prints appCategory, so one of
        // the two lines is written in every case.
        if (BuildVariant.isVariantA()) {
            sb.append(FilterSettings.filterFatalMode + ":");
            sb.append(filterStore.getInt(FilterSettings.filterFatalMode));
            sb.append("\n");
        } else {
            sb.append(FilterSettings.appCategory + ":");
            sb.append(filterStore.getString(FilterSettings.appCategory));
            sb.append("\n");
        }
        // The filter status key closes the section, followed by the blank separator line.
        sb.append(FilterSettings.filterStatusKey + ":");
        sb.append(filterStore.getInt(FilterSettings.filterStatusKey));
        sb.append("\n");
        sb.append("\n");
        return sb;
    }


    /**
     * Browsing History
     */
    private static StringBuilder browsingHistory() {
        // Lists URLs from history rows that have visits and a date within the last day of
        // ServerClock time, newest first.
        StringBuilder sb = new StringBuilder();
        sb.append("[履歴一覧]");
        sb.append("\n");

        // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, and this int product fits. Subtracting it
        // from the long server time gives the lower bound that is concatenated into the selection
        // as a literal.
        String selection = "visits > 0 AND date > " + (ServerClock.getCurrentTime() - (24 * 60 * 60 * 1000));
        // The query runs against UrlConfig.bookmarksUri with no selection arguments, sorted by
        // "date DESC".
        Cursor c = appContext.getContentResolver().query(UrlConfig.bookmarksUri, BrowserFunc.HISTORY_PROJECTION,
                selection, null, "date DESC");
        // query may return null. The section then has only its heading and the blank line.
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // Column index 1 of BrowserFunc.HISTORY_PROJECTION is read as the URL, so
                    // reordering that projection changes what this prints.
                    String url = c.getString(1);
                    sb.append("url:");
                    sb.append(url);
                    sb.append("\n");
                } while (c.moveToNext());
            }
            c.close();
        }

        sb.append("\n");
        return sb;
    }

    /**
     * Values under 1024 print as "N[Byte]". Larger ones print the raw count plus a scaled value
     * with one decimal, where power is the truncated log base 1024 and picks the unit. For 1536
     * the power is 1, giving "1536 / 1.5[KB]". For 3,145,728 the power is 2, giving "3145728 /
     * 3.0[MB]". The seven units cover powers 0 to 6, enough for Long.MAX_VALUE. String.format uses
     * the default locale, so the decimal separator follows the device.
     */
    private static String formatBytes(long bytes) {
        String[] units = new String[]{"B", "KB", "MB", "GB", "TB", "PB", "EB"};
        if (bytes < 1024) return String.format("%d[Byte]", bytes);
        int power = (int) (Math.log(bytes) / Math.log(1024));
        return String.format("%d / %.1f[%s]", bytes, (double) bytes / Math.pow(1024, power), units[power]);
    }

    /**
     * Reports version, device name, monitoring, location provider and other keys from commonStore
     * and default SharedPreferences. Outside isVariantL and isVariantN, only the device name block
     * and error_report_send_time are written. buildReport calls it under isVariantA as well as
     * under isVariantL or isVariantN.
     */
    private static StringBuilder preferenceSettings() {
        StringBuilder sb = new StringBuilder(1024);
        if (BuildVariant.isVariantL() || BuildVariant.isVariantN()) {
            sb.append("[バージョン設定]");
            sb.append("\n");
            sb.append("local_settings_os_version:");
            sb.append(commonStore.getString("local_settings_os_version"));
            sb.append("\n");
            sb.append("local_settings_client_version:");
            sb.append(commonStore.getString("local_settings_client_version"));
            sb.append("\n");
            if (BuildVariant.isVariantL()) {
                sb.append("local_settings_linkage_type:");
                sb.append(commonStore.getString("local_settings_linkage_type"));
                sb.append('\n');
            }
        }

        // The device name block has no variant check and is written by every call.
        sb.append("[端末名設定]");
        sb.append("\n");
        sb.append("devicename:");
        // getDefaultSharedPreferences is called again for each key. The defaults passed (empty
        // string, false, 0 or -1) are what the report shows for keys never stored.
        sb.append(PreferenceManager.getDefaultSharedPreferences(appContext).getString("devicename", ""));
        sb.append("\n");
        sb.append("devicename_updated:");
        sb.append(PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("devicename_updated", false));
        sb.append("\n");

        // Everything from the monitoring heading to the end of this block is written only for
        // isVariantL or isVariantN.
        if (BuildVariant.isVariantL() || BuildVariant.isVariantN()) {
            sb.append("[モニタリング設定]");
            sb.append("\n");
            sb.append("monitoring_web:");
            sb.append(PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("monitoring_web", false));
            sb.append("\n");
            if (BuildVariant.isVariantN()) {
                sb.append("monitoring_tel:");
                sb.append(PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("monitoring_tel", false));
                sb.append("\n");
            }
            sb.append("monitoring_location:");
            sb.append(PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("monitoring_location", false));
            sb.append("\n");
            sb.append("monitoring_updated:");
            sb.append(PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("monitoring_updated", false));
            sb.append("\n");
            if (BuildVariant.isVariantN()) {
                sb.append("granted_location:");
                // granted_location prints "null" when the key is absent, which tells an unset
                // value apart from a stored false.
                if (!PreferenceManager.getDefaultSharedPreferences(appContext).contains("granted_location")) sb.append("null\n");
                else {
                    sb.append(PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("granted_location", false));
                    sb.append('\n');
                }
            }
            // From API level S on, the provider states come from
            // AppUtil.getLocationProviderStates, whose indexes 0 to 3 are read as gps, network,
            // fused and passive. Earlier versions print the Settings.Secure
            // LOCATION_PROVIDERS_ALLOWED value as stored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                StringBuilder providers = new StringBuilder();
                boolean[] providerStates = AppUtil.getLocationProviderStates();
                if (providerStates[0]) {
                    providers.append("gps,");
                }
                if (providerStates[1]) {
                    providers.append("network,");
                }
                if (providerStates[2]) {
                    providers.append("fused,");
                }
                if (providerStates[3]) {
                    providers.append("passive,");
                }
                // When no provider is enabled, the label is written with nothing after it.
                // Otherwise the trailing comma is cut, so gps and fused print as "gps,fused".
                if (providers.length() == 0) {
                    sb.append("Location Providers:");
                    sb.append('\n');
                } else {
                    sb.append("Location Providers:").append(providers.substring(0, providers.length() - 1));
                    sb.append('\n');
                }
            } else {
                sb.append("Location Providers:").append(Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
                sb.append('\n');
            }


            if (BuildVariant.isVariantN()) {
                sb.append("usage_stats_agreement:").append(PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("usage_stats_agreement", false)).append('\n');
            }
            // The "other settings" heading is appended directly after the previous line, with no
            // blank line before it.
            sb.append("[その他の設定]").append('\n');
            if (BuildVariant.isVariantL()) {
                sb.append("permission:");
                // Under isVariantL the overlay permission states from PermissionHelper are printed
                // with Arrays.toString, e.g. "[true, false]".
                boolean[] permissionStates = PermissionHelper.getOverlayPermissionStates(true);
                sb.append(Arrays.toString(permissionStates)).append('\n');
                sb.append("done_first_settings:");
                sb.append(PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("done_first_settings", false));
                sb.append('\n');
                sb.append("update_notification:");
                sb.append(PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("update_notification", false));
                sb.append("\n");
                sb.append("rules_agree:");
                sb.append(PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("rules_agree", false));
                sb.append("\n");
            }
            sb.append("app_db_flag:");
            sb.append(PreferenceManager.getDefaultSharedPreferences(appContext).getInt("app_db_flag", 0));
            sb.append('\n');
            sb.append("emergency_call_time:");
            sb.append(PreferenceManager.getDefaultSharedPreferences(appContext).getLong("emergency_call_time", -1));
            sb.append("\n");

            sb.append("loc_shift_time:");
            sb.append(PreferenceManager.getDefaultSharedPreferences(appContext).getInt("loc_shift_time", -1));
            sb.append("\n");
            if (BuildVariant.isVariantL()) {
                sb.append("app_setting_list:");
                sb.append(PreferenceManager.getDefaultSharedPreferences(appContext).getString("app_setting_list", ""));
                sb.append("\n");
            }

            // Counters and timestamps in this block default to -1, so -1 means the preference was
            // never written or was stored as -1. app_db_flag and agreement default to 0 instead.
            sb.append("send_logs_failed_count:").append(PreferenceManager.getDefaultSharedPreferences(appContext).getInt("send_logs_failed_count", -1)).append('\n');
            if (BuildVariant.isVariantN()) {
                sb.append("activate_count2:").append(PreferenceManager.getDefaultSharedPreferences(appContext).getInt("activate_count2", -1)).append("\n");
                sb.append("activate_next_time2:").append(PreferenceManager.getDefaultSharedPreferences(appContext).getLong("activate_next_time2", -1)).append("\n");
                sb.append("activate_last_try_time2:").append(PreferenceManager.getDefaultSharedPreferences(appContext).getLong("activate_last_try_time2", -1)).append("\n");
                sb.append("reg_mgr:").append(PreferenceManager.getDefaultSharedPreferences(appContext).getInt("reg_mgr", -1)).append("\n");
                sb.append("agreement:").append(PreferenceManager.getDefaultSharedPreferences(appContext).getInt("agreement", 0)).append('\n');
            }
            sb.append("app_cancel_request_time:").append(PreferenceManager.getDefaultSharedPreferences(appContext).getLong("app_cancel_request_time", -1)).append('\n');
            if (BuildVariant.isVariantN()) {
                sb.append("num_failed_auth_for_limited_settings:").append(PreferenceManager.getDefaultSharedPreferences(appContext).getInt("num_failed_auth_for_limited_settings", -1)).append("\n");
                sb.append("last_datetime_to_auth_for_limited_settings:").append(PreferenceManager.getDefaultSharedPreferences(appContext).getLong("last_datetime_to_auth_for_limited_settings", -1)).append('\n');
            }
        }
        // error_report_send_time is written for every variant and defaults to -1 when unset.
        sb.append("error_report_send_time:").append(PreferenceManager.getDefaultSharedPreferences(appContext).getLong("error_report_send_time", -1)).append('\n');
        sb.append('\n');
        return sb;
    }

    /**
     * Combines this process's Java heap figures from Runtime with system-wide figures from
     * ActivityManager.MemoryInfo. USED_MEMORY is totalMemory minus freeMemory, the heap in use,
     * and MAX_MEMORY is the heap's growth limit. Each Runtime call is a separate sample, so
     * USED_MEMORY may differ slightly from the printed total minus free.
     */
    public static StringBuilder memoryInfo() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryInfo fills mi in place, and availMem, threshold and lowMemory are read from it
        // below.
        activityManager.getMemoryInfo(mi);

        Runtime rt = Runtime.getRuntime();
        // Every byte figure goes through formatBytes. lowMemory is a boolean printed as true or
        // false.
        return new StringBuilder(512).append("[メモリ情報]").append("\n")
                .append("TOTAL_MEMORY:").append(formatBytes(rt.totalMemory())).append("\n")
                .append("FREE_MEMORY:").append(formatBytes(rt.freeMemory())).append("\n")
                .append("USED_MEMORY:").append(formatBytes(rt.totalMemory() - rt.freeMemory())).append("\n")
                .append("MAX_MEMORY:").append(formatBytes(rt.maxMemory())).append("\n")
                .append("AVAILMEM:").append(formatBytes(mi.availMem)).append("\n")
                .append("THRESHOLD:").append(formatBytes(mi.threshold)).append("\n")
                .append("LOWMEMORY:").append(mi.lowMemory).append("\n")
                .append("\n");
    }

    /**
     * @param remainingBytes エラー報告レポート以外のサイズ
     * @return エラー報告レポート
     */
    public static String buildReport(int remainingBytes) {
        // Sections are appended in a fixed order: device, storage, memory, common and filter, then
        // the variant-specific ones, then browser and history. Under isVariantA that means config
        // and preference; under isVariantB, the app blocker. The 20480-char capacity is only a
        // starting size.
        StringBuilder sb = new StringBuilder(20480);
        sb.append(deviceInfo());
        sb.append(storageInfo());
        sb.append(memoryInfo());
        sb.append(commonSettings());
        sb.append(filterSettings());
        // The isVariantA and isVariantB branches exclude each other, and the preference section is
        // added again below for isVariantL or isVariantN.
        if (BuildVariant.isVariantA()) {
            sb.append(configSettings());
            sb.append(preferenceSettings());
        } else if (BuildVariant.isVariantB()) {
            sb.append(appBlockerSettings());
        }
        sb.append(browserSettings());
        sb.append(browsingHistory());
        if (BuildVariant.isVariantL() || BuildVariant.isVariantN()) {
            sb.append(preferenceSettings());
        }
        // The log heading is appended before the budget is measured, so its bytes count against
        // the body.
        sb.append("[システムログ]");
        sb.append("\n");
        StringBuilder systemLog = readSystemLog();
        // Sizes are counted in encoded bytes with the platform default charset, UTF-8 on Android.
        // Each Japanese heading character counts as three bytes, so the limit is in bytes, not
        // chars.
        int logLength = systemLog.toString().getBytes().length;
        // The system log gets whatever is left of a 2,000,000-byte budget after the caller's other
        // content and this report body. For example, with remainingBytes 1000 and a 30000-byte
        // body, the log may use 1,969,000 bytes. This is computed after every other section is
        // appended, so adding a section later would make the budget too large.
        int logMaxLength = 2000000 - (remainingBytes + sb.toString().getBytes().length); //ログの上限値
        // The notice is added only when the log does not fit. Its own 31 bytes (ten three-byte
        // chars plus a newline) come out of the log's share before trimming, so notice and log
        // together stay within logMaxLength. If logMaxLength is at or below the notice size,
        // trimToBytes returns an empty builder and only the notice remains.
        if (logLength > logMaxLength) {
            final String msg = "ログが削除されました\n";
            sb.append(msg);
            systemLog = trimToBytes(systemLog, logMaxLength - msg.getBytes().length);
        }
        // After trimming, systemLog is either the same builder trimmed in place or a new empty
        // one.
        sb.append(systemLog);
        return sb.toString();
    }

    /**
     * Runs logcat with logcatArgs and copies its output line by line into a builder. If exec
     * throws, the error is logged and the result is only the final newline. If reading or closing
     * fails, the error is logged and the lines already read are kept.
     */
    private static StringBuilder readSystemLog() {
        StringBuilder sb = new StringBuilder(8 * 16384);

        // システムのLOGを出力させる
        BufferedReader reader = null;
        Process p = null;

        try {
            // Runtime.exec with a String array starts the command without a shell, so the four
            // strings reach logcat as separate arguments.
            p = Runtime.getRuntime().exec(logcatArgs);
        } catch (IOException e) {
            Log.e("SupportUtil", "getSystemLog", e);
        }

        if (p != null) {
            // The process output is decoded with the platform default charset and read through a 4
            // KiB buffer.
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()), 4 * 1024);

            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    // sb.append(line); には行区切りが無いため
                    sb.append(line).append("\n");
                }
            } catch (IOException e) {
                Log.e("SupportUtil", "getSystemLog3", e);
            } finally {
                // Closing the reader also closes the process's output stream. This runs in
                // finally, so it happens after a read error as well.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("SupportUtil", "getSystemLog4", e);
                    }
                }
                // destroy ends the logcat process if it is still running. With "-d" it has
                // normally exited after writing its dump.
                p.destroy();
            }
        }

        // The final newline is appended even when no process ran, so the log section always ends
        // with a newline.
        sb.append("\n");
        return sb;
    }

    /**
     * 引数のStringBuilderからbytes以内に収まる行数分のみ抜き出したものを返す
     *
     * @param sb    処理対象のログ
     * @param bytes 最大バイト数
     * @return bytes内に収まる文字列
     */
    public static StringBuilder trimToBytes(StringBuilder sb, int bytes) {
        // A zero or negative budget returns a new empty builder and leaves sb untouched.
        if (bytes <= 0) return new StringBuilder();
        // Searching from length minus bytes leaves at most bytes chars after pos, and starting at
        // a newline keeps whole lines. For "aa\nbbb\ncc\n" (10 chars) with bytes 5, the search
        // starts at index 5 and finds the newline at 6, so the kept text is "\ncc\n", 4 bytes.
        // When bytes exceeds the length, indexOf treats the negative start as 0.
        int pos = sb.indexOf("\n", sb.length() - bytes);
        // Chars of more than one byte can leave that text over the budget; whole lines are then
        // dropped from its start until its encoded size fits.
        int excess = sb.substring(pos).getBytes().length - bytes;
        // Each pass drops one more line: the bytes from pos up to the next newline are subtracted
        // from excess, and pos moves to that newline until the tail fits.
        while (excess > 0) {
            int next = sb.indexOf("\n", pos + 1);
            excess -= sb.substring(pos, next).getBytes().length;
            pos = next;
        }
        // Deletion is in place, so the caller's builder is changed and returned. The kept text
        // begins with the newline found at pos.
        sb.delete(0, pos);
        return sb;
    }
}
