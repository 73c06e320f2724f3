/*
 * Applies settings pushed by the server to local stores and to the browser. applyOptions splits a
 * block of "key:value" lines, routes each to the filter, common, bookmark or except store by key
 * prefix, and notes which changes need follow-up. After the last line it runs each needed
 * follow-up once: form data, cookies, office check, distributed bookmarks, UI refresh or location
 * monitoring. The form-data and cookie helpers work on new threads. resetBrowser reapplies every
 * browser setting and, when unlicensed, wipes bookmarks and state.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.browser.BookmarkData;
import jp.co.obranix.consumer.ifilter.browser.Bookmarks;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.browser.BrowserSettings;
import jp.co.obranix.consumer.ifilter.browser.ResetEvent;
import jp.co.obranix.consumer.ifilter.logs.SendLogManager;
import jp.co.obranix.consumer.ifilter.service.ResidentService;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;
import reset.StateReset;
import app.device.AppState;
import app.device.BookmarkSettings;
import app.device.CommonSettings;
import app.device.FilterSettings;
import app.device.SettingsStore;
import variant.BuildVariant;

public class ArsSettingsApplier {
    protected int updateState;

    /**
     * Compares the cancel counters and invincible time now in filterStore with values the caller
     * captured before applying new settings, and notifies on growth. For example, previous OK/NG
     * counts of 2 and 1 against stored 3 and 1 give a URL cancel message with 1 and 0. Missing
     * counters read as 1 and a missing invincible time as 0.
     */
    static void showLimitPopups(int prevUrlOkCount, int prevUrlNgCount, int prevTimerCount, int prevInvincibleTime)  {
        String message;
        Calendar calendar;
        long invincibleTime;
        int urlOkCount;
        int urlNgCount;
        int timerCount;
        urlOkCount = SettingsStore.filterStore.getInt(FilterSettings.countCancelUrlOk, 1);
        urlNgCount = SettingsStore.filterStore.getInt(FilterSettings.countCancelUrlNg, 1);
        timerCount = SettingsStore.filterStore.getInt(FilterSettings.countCancelTimer, 1);
        invincibleTime = SettingsStore.filterStore.getLong(FilterSettings.invincibleTime, 0L);
        if ((urlOkCount > prevUrlOkCount) || (urlNgCount > prevUrlNgCount)) {
            String cancelMessage = AppUtil.getFormattedString(R.string.msg_popup_format_url_cancel, urlOkCount - prevUrlOkCount, urlNgCount - prevUrlNgCount);
            NotificationHelper.showWarningNotification(AppUtil.getStringWithAppName(R.string.notification_message_title_block_request), cancelMessage);
        }
        // When the timer count grows and the invincible time has changed, the new end is shown as
        // hour and minute on the Japan calendar, but only while it lies in the future. When the
        // time is unchanged, the NG message is shown instead.
        if (timerCount > prevTimerCount) {
            if (invincibleTime != prevInvincibleTime) {
                // A server time of 0 falls back to device time. Dividing by 1000 compares in
                // seconds, the unit invincibleTime is stored in, as the * 1000 passed to the
                // calendar shows.
                long now = ServerClock.getCurrentTime();
                if (now == 0)
                    now = System.currentTimeMillis();
                now /= 1000;
                calendar = AppUtil.getJapanCalendar(invincibleTime * 1000);
                if (now < invincibleTime) {
                    message = AppUtil.getFormattedString(R.string.msg_popup_invincibletime, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                    NotificationHelper.showNotificationWithFallback(AppUtil.getStringWithAppName(R.string.notification_message_title_timer_expand), message, false);
                }
            } else {
                String ngMessage = AppUtil.getStringResource(R.string.msg_popup_invincibletime_ng);
                NotificationHelper.showNotificationWithFallback(AppUtil.getStringWithAppName(R.string.notification_message_title_timer_expand), ngMessage, false);
            }
        }
    }
    public static String stripFragment(String url) {
        if (url != null && url.length() != 0) {
            int index = url.indexOf("#");
            if (index > 0) {
                url = url.substring(0, index);
            }
        }
        return url;
    }
    public static void applyOptions(String options) {
        int checkOfficeUpdate = 0;
        int formDataUpdate = 0;
        int cookieUpdate = 0;
        int locationUpdate = 0;
        int bookmarkUpdate = 0;
        int browserUiUpdate = 0;
        boolean contentsUpdated = false;
        int locationLogUpdate = 0;

        StringTokenizer tokenizer = new StringTokenizer(options, "\r\n");
        while (tokenizer.hasMoreTokens()) {
            String kv = tokenizer.nextToken();
            int idx = kv.indexOf(":");
            if (idx == -1) continue;

            String key = kv.substring(0, idx);
            String value = kv.substring(idx + 1);
            if (AppState.offlineMode)
                Log.v("ars_client" , "Options name:"+key + " value:" + value);

            if (key.equals(FilterSettings.filterVersion) || key.startsWith(FilterSettings.filterSetPrefix)) {
                // Every change check compares against the stored value, so all of them must stay
                // before the putString below that overwrites it. While the app is not ready or not
                // active, a changed time-string or time-limit value sets both flags true.
                if (AppState.readyFlag == false || AppState.activeFlag == false) {
                    if (key.startsWith(FilterSettings.strTimePrefix) || key.startsWith(FilterSettings.timeLimitMinPrefix)) {
                        if (value.equals(SettingsStore.filterStore.getString(key)) == false) {
                            AppState.activeFlag = AppState.readyFlag = true;
                        }
                    }
                }
                // In these variants, a changed location-time value triggers the location-log
                // cleanup after the loop.
                if (BuildVariant.isAppFilter() || BuildVariant.isPermissionSetup()) {
                    if (key.startsWith(FilterSettings.locationTimePrefix) && (value.equals(SettingsStore.filterStore.getString(key)) == false)) {
                        locationLogUpdate = 1;
                    }
                }
                // In the SOHO browser, changes to private browsing, cookie use or the cancel
                // server settings each set their own follow-up flag, and at most one of them is
                // set per key.
                if (BuildVariant.isSohoBrowser()) {
                    if (key.equals(FilterSettings.privateBrowse) && value.equals(SettingsStore.filterStore.getString(key)) == false) {
                        formDataUpdate = 1;
                    } else if (key.equals(FilterSettings.useCookie) && value.equals(SettingsStore.filterStore.getString(key)) == false) {
                        cookieUpdate = 1;
                    } else if ((key.equals(FilterSettings.useCancelServer) || key.equals(FilterSettings.cancelServerHost) ||
                            key.equals(FilterSettings.cancelServerPort)) && (value.equals(SettingsStore.filterStore.getString(key)) == false)) {
                        checkOfficeUpdate = 1;
                    }
                }
                SettingsStore.filterStore.putString(key,value);
            } else if (key.equals(CommonSettings.commonVersionKey) || key.startsWith(CommonSettings.commonSetKeyPrefix)) {
                if (BuildVariant.isSohoBrowser()) {
                    if (key.equals(CommonSettings.clipboardEnableKey) && value.equals(SettingsStore.commonStore.getString(key)) == false) {
                        AppUtil.setClipboardMonitoring(AppState.appContext, !value.equals("0"));
                    } else if (key.equals(CommonSettings.urlEditEnableKey) && value.equals(SettingsStore.commonStore.getString(key)) == false) {
                        browserUiUpdate = 1;
                    } else if (key.equals(CommonSettings.useDContentsKey) && value.equals(SettingsStore.commonStore.getString(key)) == false) {
                        contentsUpdated = true;
                    }
                }
                SettingsStore.commonStore.putString(key, value);
                // The app-filter variant re-checks location monitoring after any common key,
                // changed or not.
                if (BuildVariant.isAppFilter()) {
                    locationUpdate = 1;
                }
            }
            // This check runs for every line, independent of the filter and common branches above.
            if (BuildVariant.isSohoBrowser()) {
                if (key.equals(BookmarkSettings.bookmarkVersionKey) || key.startsWith(BookmarkSettings.bookmarkKeyPrefix)) {
                    SettingsStore.bookmark.putString(key, value);
                    bookmarkUpdate = 1;
                } else if (key.startsWith("soho_except_authority_")) {
                    SettingsStore.exceptStore.putString(key, value.toLowerCase());
                } else  if(key.equals(FilterSettings.contentsUpdateTime)) {
                    // The content update time arrives as UTC "yyyyMMddHHmmss" and is stored as
                    // epoch milliseconds. A "0" that fails to parse is stored as int 0. Any other
                    // unparsable value is logged and skipped without setting contentsUpdated.
                    DateFormat dateFormat = new SimpleDateFormat ("yyyyMMddHHmmss", Locale.US);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        Date date = dateFormat.parse(value);
                        SettingsStore.filterStore.putLong(key, date.getTime());
                    } catch (ParseException parseException) {
                        if(value.equals("0")) {
                            SettingsStore.filterStore.putInt(key,0);
                        } else {
                            Log.e( "ars_client", key + " parse error:" + value);
                            continue;
                        }
                    }
                    contentsUpdated = true;
                }
            }
        }

        // Follow-ups run once after all lines, however many keys asked for them.
        if (BuildVariant.isSohoBrowser()) {
            if (formDataUpdate != 0) {
                applyFormDataSetting();
            }
            if (cookieUpdate != 0) {
                applyCookieSetting();
            }
            if (checkOfficeUpdate != 0) {
                Browser.checkOffice.check();
            }
            if (bookmarkUpdate != 0) {
                updateDistBookmarks();
            }
            if (browserUiUpdate != 0 || contentsUpdated) {
                sendBrowserUiUpdate(contentsUpdated);
            }
        } else {
            if (BuildVariant.isAppFilter() && locationUpdate != 0) {
                // Location history counts as enabled when it is above 0. The preference is written
                // and the resident service restarted only when that state differs from the saved
                // "monitoring_location".
                boolean enabled = SettingsStore.commonStore.getInt(CommonSettings.locationHistoryKey) > 0;
                SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
                SharedPreferences.Editor editor = preferences.edit();
                if (enabled != preferences.getBoolean("monitoring_location", false)) {
                    editor.putBoolean("monitoring_location", enabled);
                    editor.apply();
                    ResidentService.startResidentService(AppState.appContext, 0);
                }
            }
            if (locationLogUpdate != 0) {
                SendLogManager.clearOldLocations(ServerClock.getCurrentTime());
            }
        }
    }

    /**
     * Runs on a new thread. When history is disabled, privacy data is cleared on the main thread,
     * and the current save_formdata is backed up and then forced off. Otherwise save_formdata is
     * restored from that backup, defaulting to true. BrowserSettings is then synced from the
     * preferences; the main-thread clear is only posted, so it may run after the sync.
     */
    static void applyFormDataSetting() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BrowserSettings browserSettings = BrowserSettings.getInstance(AppState.appContext);
                SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(AppState.appContext);

                SharedPreferences.Editor editor = pref.edit();
                if (AppUtil.isHistoryDisabled()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            browserSettings.clearPrivacyData(AppState.appContext, false);
                        }
                    });
                    editor.putBoolean("backup_save_formdata", pref.getBoolean("save_formdata", true));
                    editor.putBoolean("save_formdata", false);
                } else {
                    editor.putBoolean("save_formdata", pref.getBoolean("backup_save_formdata", true));
                }
                editor.apply();
                browserSettings.syncSharedPreferences(AppState.appContext, pref);
            }
        }).start();
    }

    /**
     * Runs on a new thread and sets cookie acceptance from the filter value useCookie, where only
     * 1 means on; acceptance is forced on while not authenticated. Both the preference and
     * CookieManager are updated, and turning cookies off also deletes every stored cookie.
     */
    static void applyCookieSetting() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean useCookie = SettingsStore.filterStore.getInt(FilterSettings.useCookie) == 1;

                if (AppUtil.isAuthenticated() == false) {
                    useCookie = true;
                }

                SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(AppState.appContext);

                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("accept_cookies", useCookie);
                editor.apply();

                CookieManager.getInstance().setAcceptCookie(useCookie);
                if (useCookie == false) {
                    CookieManager.getInstance().removeAllCookie();
                }
            }
        }).start();
    }

    /**
     * When contents changed and the token status is 0, the saved d_contents_token_time is dropped.
     * BrowserActivity is started with ACTION.UPDATE_BROWSER_UI only while AppState.stoppedFlag is
     * set. FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an activity,
     * starts it.
     */
    protected static void sendBrowserUiUpdate(boolean contentsUpdated) {
        if (contentsUpdated && AppUtil.getTokenStatus() == 0) {
            SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
            pref.edit().remove("d_contents_token_time").apply();
        }
        if (AppState.stoppedFlag){
            Intent activator = new Intent(AppState.appContext, BrowserActivity.class);
            activator.setAction("ACTION.UPDATE_BROWSER_UI").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppState.appContext.startActivity(activator);
        }
    }

    /**
     * Rebuilds the distributed bookmarks from the bookmark store. It reads bookmarkCountKey
     * entries, each either "url" or "url\ttitle", and checks and normalizes them into a list. It
     * then removes all distributed bookmarks and adds the list, so a count of 0 clears them all.
     * Each bookmark keeps its slot index i, so skipped entries leave gaps in the indexes.
     */
    protected static void updateDistBookmarks() {
        int count = SettingsStore.bookmark.getInt(BookmarkSettings.bookmarkCountKey, 0);

        ArrayList<BookmarkData> bookmarkList = new ArrayList<BookmarkData>(count);

        String untitled = AppState.appContext.getString(R.string.download_unknown_title);
        for (int i = 0; i < count; i++) {
            String key = String.format(BookmarkSettings.bookmarkDataKeyFormat, i);

            String[] tokens = SettingsStore.bookmark.getString(key).split("\t");

            // split drops trailing empty strings, so "url\t" becomes one token and is treated as
            // untitled; entries with two or more tabs are skipped.
            if (tokens.length != 1 && tokens.length != 2) {
                continue;
            }

            String url = AppUtil.normalizeUrlScheme(tokens[0]).trim();

            try {
                // javascript: URLs skip validation and are kept as written.
                if (url.toLowerCase().startsWith("javascript:") == false) {
                    String scheme = new URI(url).getScheme();
                    if (Bookmarks.urlHasAcceptableScheme(url) == false) {
                        if (scheme != null) {
                            Log.e("ars_client", "Bookmark's scheme is not null.");
                            continue;
                        }
                        if (url.length() == 0 || url.charAt(0) == '/') {
                            Log.e("ars_client", "Bookmark host length is zero.");
                            continue;
                        }
                        url = "http://" + url;

                        Uri parsedUri = null;
                        try {
                            parsedUri = Uri.parse(url);
                        } catch (NullPointerException e) {
                            Log.e("ars_client", "updateDistBookmark", e);
                            continue;
                        }

                        if (parsedUri == null) {
                            Log.e("ars_client", "Bookmark host length is zero.");
                            continue;
                        }

                        if (parsedUri.getHost().length() == 0) {
                            Log.e("ars_client", "Bookmark host length is zero.");
                            continue;
                        }

                        url = parsedUri.toString();
                    }
                }
            } catch (URISyntaxException e) {
                Log.e("ars_client", "updateDistBookmark", e);
                continue;
            }

            String title = null;
            // A lone URL gets the localized unknown-title string as its title.
            if (tokens.length == 1) {
                title = untitled;
            } else {
                title = tokens[1];
            }

            BookmarkData bookmark = new BookmarkData(url, title, i);
            bookmarkList.add(bookmark);
        }

        ContentResolver resolver = AppState.appContext.getContentResolver();
        // All old distributed bookmarks are removed before the new list is added, so the set is
        // replaced rather than merged.
        Bookmarks.removeAllDistBookmarks(resolver);
        for (BookmarkData data : bookmarkList) {
            Bookmarks.addDistBookmark(resolver, data.getUrl(), data.getTitle(), data.getIndex());
        }
    }

    /**
     * Reapplies the form-data, cookie, UI, office-check and clipboard settings from the stores.
     * With licensed true and auto-initialize set to 1, reset events are configured: a timing value
     * of 0 resets when the app stops, the idle timeout defaults to 300, and the idle timer runs
     * only when useInitializeTimeSpan is 1. Otherwise both reset triggers are turned off.
     */
    void resetBrowser(boolean licensed) {
        applyFormDataSetting();

        applyCookieSetting();

        sendBrowserUiUpdate(true);

        Browser.checkOffice.check();

        boolean enable = AppUtil.isClipboardDisabled()==false;
        AppUtil.setClipboardMonitoring(AppState.appContext, enable);

        if (licensed && (SettingsStore.filterStore.getInt(FilterSettings.useAutoInitialize, 0) == 1)) {
            boolean bWhenStart = SettingsStore.filterStore.getInt(FilterSettings.autoInitializeTimingVer2, 0) == 0;
            ResetEvent.appStoppedEvent(bWhenStart);
            int idleTimeout = SettingsStore.filterStore.getInt(FilterSettings.initializeTimeSpan, 300);
            ResetEvent.setIdleTimeout(idleTimeout);
            boolean timerState=SettingsStore.filterStore.getInt(FilterSettings.useInitializeTimeSpan, 0) == 1;
            ResetEvent.idleTimeoutEvent(timerState);
        } else {
            ResetEvent.appStoppedEvent(false);
            ResetEvent.idleTimeoutEvent(false);
        }

        // An unlicensed reset empties the bookmark store before the rebuild, so
        // updateDistBookmarks reads the cleared store and drops the old distributed bookmarks. It
        // then forces a reset and resets StateReset.
        if (!licensed) {
            SettingsStore.bookmark.clear();
            updateDistBookmarks();
            ResetEvent.forceReset();
            StateReset.reset();
        }
    }

    /**
     * Empties every key of the private "blockOff" preferences file with an asynchronous apply.
     */
    void clearBlockOffPrefs() {
        SharedPreferences sp = AppState.appContext.getSharedPreferences("blockOff", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.clear();
        ed.apply();
    }
}
