/*
 * Pulls provisioning data out of the WebView cookie for one server URL, or out of a cookie string
 * given through withCookies, and turns it into local settings while a progress dialog is shown.
 * doInBackground reads the "common_settings" cookie and passes its JSON to applyCommonSettings.
 * Then, depending on the build variant, it zeroes version counters, reloads the encryption key,
 * re-authenticates, requests fresh rating settings and refreshes block state on a separate thread.
 * clearLocalState holds the permission-setup variant's reset and can also be called alone.
 * withCookies must be called before the task starts, and onPostExecute acts only for the
 * permission-setup variant after success.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.browser.Bookmarks;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.service.NWJobService;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;
import jp.co.obranix.consumer.ifilter.util.ProgressTask;
import app.device.AppState;
import app.device.BookmarkSettings;
import app.device.CommonSettings;
import app.device.DeviceSettings;
import app.device.FilterSettings;
import app.device.SettingsStore;
import variant.BuildVariant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArsInitTask extends ProgressTask {
    private BrowserActivity activity;
    private final String url;
    /**
     * Cookie string set by withCookies; while it is null, doInBackground syncs and reads
     * CookieManager for url instead.
     */
    private String pendingCookies;

    public ArsInitTask(BrowserActivity activity, String url) {
        super(activity, activity.getText(R.string.settings_syncronized), null, null);
        this.activity = activity;
        this.url = url;
    }

    /**
     * Returns the text after the first "name=" up to the next ';' or the end of the string. For
     * example, name "common_settings" in "a=1; common_settings=xyz; b=2" gives "xyz". The match is
     * a plain substring search, not a parsed cookie list, and null means the name is absent.
     */
    private String getCookieValue(String cookie, String name) {
        final String eq = name + "=";
        final String separator = ";";

        int start = cookie.indexOf(eq);
        if (start == -1) {
            return null;
        }

        start += eq.length();

        int end = cookie.indexOf(separator, start);
        if (end == -1) {
            end = cookie.length();
        }

        String value = cookie.substring(start, end);

        // The permission-setup variant URL-decodes the value. Every other variant keeps it raw but
        // overwrites the cookie with an empty, long-expired one, so the value can be read only
        // once.
        if(BuildVariant.isPermissionSetup()) {
            try {
                value = URLDecoder.decode(value, "utf-8");
            } catch (UnsupportedEncodingException e) {
                // A decode failure yields null, which doInBackground treats the same as a missing
                // cookie.
                value = null;
                Log.i("ARS3ClientInitTask", "decode error");
            }
        } else {
            // Expire the cookie once its value has been read
            String expireDate = eq + "; expires=Wed, 15-Apr-1981 00:00:00 GMT;";
            CookieManager.getInstance().setCookie(url, expireDate);
            CookieSyncManager.getInstance().sync();
        }

        return value;
    }

    /**
     * Returns this so it can be chained after the constructor and before execution; the given
     * string replaces the CookieManager lookup.
     */
    public ArsInitTask withCookies(String cookies) {
        this.pendingCookies = cookies;
        return this;
    }
    /**
     * Stores the raw cookie value under "app_setting_list" with an asynchronous apply and returns
     * true in every case.
     */
    private boolean saveAppSettingList(String result) {
        SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(AppState.appContext);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("app_setting_list", result);
        editor.apply();

        return true;
    }
    /**
     * Resets local state after provisioning. It zeroes the filter version, usage time, auth expiry
     * and category counters, blanks the cached client and OS versions, and loads the stored
     * ENCODE_KEY into the shared cipher. It also flags the device name and monitoring for resend,
     * drops "granted_location", resets clock sync, re-authenticates and commits commonStore.
     * ENCODE_KEY must already be stored, as it is when doInBackground calls this after
     * applyCommonSettings.
     */
    public static void clearLocalState() {
        SettingsStore.filterStore.putInt(FilterSettings.filterVersion, 0);

        String encodeKey = SettingsStore.commonStore.getString("ENCODE_KEY");
        Browser.arsCryption.setKey(encodeKey);

        SettingsStore.commonStore.putInt("USE_TIME", 0);
        SettingsStore.commonStore.putInt("USE_TIME_LAST_UPDATE", 0);
        SettingsStore.commonStore.putInt("AUTH_EXPIRE_TIME", 0);
        SettingsStore.commonStore.putInt("CATEGORY_APP_VERSION", 0);
        SettingsStore.commonStore.putInt("CATEGORY_DB_VERSION", 0);
        SettingsStore.commonStore.putString("local_settings_client_version", "");
        SettingsStore.commonStore.putString("local_settings_os_version", "");

        SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("devicename_updated", true);
        editor.putBoolean("monitoring_updated", true);
        // The two puts above and this remove are written out by a single apply.
        editor.remove("granted_location").apply();
        {
            ServerClock.resetSyncTime();

            new Auth(AppState.appContext).authenticate(null);
            SettingsStore.commonStore.commit();

            if ( BuildVariant.usesSpringboard() ) {
                if (AppUtil.isAuthenticated())
                    NotificationHelper.showSpringboardNotification();
            }

            // Block state is refreshed off the calling thread. When updateBlockState returns
            // false, a job is scheduled through NWJobService instead.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean updated = AppWatcher.getInstance().updateBlockState(true);
                    if(!updated) NWJobService.scheduleJob(AppState.appContext, 1, -1L);
                }
            }).start();
        }
    }

    /**
     * Copies fields from the first object of a JSON array into commonStore, ignoring any further
     * elements. Keys read with getString are required: a missing one throws JSONException, which
     * is logged and turned into false. Fields written before it stay written, so without
     * "SERIALID", ARID through RECEIVER_SERVER_PORT are stored and the result is still false.
     */
    public static boolean applyCommonSettings(String json) {
        try {
            JSONArray array = new JSONArray(json);
            JSONObject data = array.getJSONObject(0);
            SettingsStore.commonStore.putString("ARID", data.getString("ARID"));
            SettingsStore.commonStore.putString("ARS_SERVER_HOST", data.getString("ARS_SERVER_HOST"));
            SettingsStore.commonStore.putString("ARS_SERVER_PORT", data.getString("ARS_SERVER_PORT"));
            SettingsStore.commonStore.putString("BLOCK_CANCEL_REQUEST_URL", data.getString("BLOCK_CANCEL_REQUEST_URL"));
            SettingsStore.commonStore.putString("ENCODE_KEY", data.getString("ENCODE_KEY"));
            SettingsStore.commonStore.putString("ENCODE_TYPE", data.getString("ENCODE_TYPE"));

            // The permission-setup variant keeps the password in a cache key and blanks that cache
            // when none is sent. Other variants overwrite MANAGE_PASSWORD only when one is
            // present.
            if (data.has("MANAGE_PASSWORD") == true) {
                if (BuildVariant.isPermissionSetup()) {
                    SettingsStore.commonStore.putString("MANAGE_PASSWORD_CACHE", data.getString("MANAGE_PASSWORD"));
                } else {
                    SettingsStore.commonStore.putString("MANAGE_PASSWORD", data.getString("MANAGE_PASSWORD"));
                }
            } else {
                if (BuildVariant.isPermissionSetup()) {
                    SettingsStore.commonStore.putString("MANAGE_PASSWORD_CACHE", "");
                }
            }

            // Only the host depends on the variant; the port is read, and required, for every
            // variant.
            if (BuildVariant.isAppFilter() || BuildVariant.isPermissionSetup())
                SettingsStore.commonStore.putString("RECEIVER_SERVER_HOST", data.getString("RECEIVER_SERVER_HOST"));
            SettingsStore.commonStore.putString("RECEIVER_SERVER_PORT", data.getString("RECEIVER_SERVER_PORT"));
            SettingsStore.commonStore.putString("SERIALID", data.getString("SERIALID"));

            if (BuildVariant.isAppFilter() || BuildVariant.isPermissionSetup()) {
                // For these variants the device-admin key is required. LINKAGE_TYPE is optional
                // and is stored only by the app-filter variant.
                SettingsStore.commonStore.putString(CommonSettings.useDeviceAdminKey, data.getString(CommonSettings.useDeviceAdminKey));

                if (BuildVariant.isAppFilter()) {
                    if (data.has("LINKAGE_TYPE")) {
                        SettingsStore.commonStore.putString("local_settings_linkage_type", data.getString("LINKAGE_TYPE"));
                    }
                }
            } else if(BuildVariant.isSohoBrowser()) {
                String pcName;

                // A missing PCNAME throws JSONException, which this inner catch does not handle,
                // so the whole call fails.
                try {
                    String encoded = data.getString("PCNAME");
                    pcName = URLDecoder.decode(encoded, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    pcName = null;
                }

                String deviceName = "";

                if (pcName == null) {
                    deviceName = Build.MODEL;
                } else {
                    // Strip a trailing "/<model>" suffix from the PC name
                    int index = pcName.endsWith(String.format("/%s", Build.MODEL)) ? pcName.length() - Build.MODEL.length() - 1 : -1;
                    if (index == 0) {
                        deviceName = "";
                    } else if (index > 0) {
                        deviceName = pcName.substring(0, index);
                    } else {
                        deviceName = pcName;
                    }
                }
                DeviceSettings.setDeviceName(AppState.appContext, deviceName);
            }

            return true;
        }
        catch (JSONException e) {
            Log.e("ARS3ClientInitTask", "setCommonSettings", e);
            return false;
        }
    }

    @Override
    protected Boolean doInBackground(Integer... progress) {
        String previousArid = "";

        String cookie = this.pendingCookies;
        if (cookie==null) {
            CookieSyncManager.getInstance().sync();
            cookie = CookieManager.getInstance().getCookie(this.url);
        }
        if (cookie == null) {
            return false;
        }

        String data;
        String commonSettingsKey = "common_settings";
        // App-filter and permission-setup builds that are already authenticated stop here with
        // success and leave their stored settings untouched.
        if( (BuildVariant.isAppFilter() || BuildVariant.isPermissionSetup()) && AppUtil.isAuthenticated() ){
            return  true;
        }
        // The old ARID is read before applyCommonSettings overwrites it, so that an account change
        // can be detected below.
        if(BuildVariant.isSohoBrowser())
            previousArid =  SettingsStore.commonStore.getString("ARID");
        data = getCookieValue(cookie, commonSettingsKey);
        if (data == null || applyCommonSettings(data) == false) {
            return false;
        }

        if (BuildVariant.isAppFilter()) {
            // appSettingList is optional: a missing cookie is skipped rather than treated as a
            // failure.
            data = getCookieValue(cookie,"appSettingList");
            if (data != null && (saveAppSettingList(data) == false)) {
                return false;
            }
        } else if (BuildVariant.isSohoBrowser() && AppUtil.isAuthenticated()) {
            if (previousArid.equals(SettingsStore.commonStore.getString("ARID")) == false) {
                SettingsStore.commonStore.putInt("AUTH_STATUS", 5);
                new ArsSettingsApplier().resetBrowser(false);
            }
            return true;
        }
        if (BuildVariant.isAppFilter() || BuildVariant.isSohoBrowser()) {
            // Local version counters go to 0, matching the zero versions sent in the rating
            // request below.
            SettingsStore.filterStore.putInt(FilterSettings.filterVersion, 0);
            if (BuildVariant.isSohoBrowser()) {
                SettingsStore.commonStore.putInt(CommonSettings.commonVersionKey, 0);
                SettingsStore.bookmark.putInt(BookmarkSettings.bookmarkVersionKey, 0);
                SettingsStore.exceptStore.putInt("soho_except_authority_version", 0);
            }
            String encodeKey = SettingsStore.commonStore.getString("ENCODE_KEY");
            Browser.arsCryption.setKey(encodeKey);

            SettingsStore.commonStore.putInt("USE_TIME", 0);
            SettingsStore.commonStore.putInt("USE_TIME_LAST_UPDATE", 0);
            SettingsStore.commonStore.putInt("AUTH_EXPIRE_TIME", 0);
            if (BuildVariant.isAppFilter()) {
                SettingsStore.commonStore.putInt("CATEGORY_APP_VERSION", 0);
                SettingsStore.commonStore.putInt("CATEGORY_DB_VERSION", 0);
                SettingsStore.commonStore.putString("local_settings_client_version", "");
                SettingsStore.commonStore.putString("local_settings_os_version", "");
            }

            // Unlike clearLocalState, this path sets the monitoring flag only for the app-filter
            // variant and keeps granted_location.
            SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("devicename_updated", true);
            if (BuildVariant.isAppFilter()) {
                editor.putBoolean("monitoring_updated", true);
            }
            editor.apply();
            {
                ServerClock.resetSyncTime();

                new Auth(activity).authenticate(null);

                // The app-filter variant sends RatingParams with an empty url and a "NOREF"
                // referer. The SOHO browser saves its ARID and returns the rating result directly,
                // so the commit, the block-state thread and the preset bookmarks below run only
                // for the app-filter variant.
                RatingParams params = null;
                if (BuildVariant.isAppFilter()) {
                    params = new RatingParams();
                    params.url = "";
                    params.referer = "NOREF";
                } else if (BuildVariant.isSohoBrowser()) {
                    DeviceSettings.saveArid(SettingsStore.commonStore.getString("ARID"));

                    return new Rating().requestRating(null, "filter_version_m:0\r\ncommon_version_m:0\r\nbookmark_version_m:0\r\nexcept_authority_version:0\r\n");
                }

                // A failed request returns before commonStore.commit() is reached.
                if (new Rating().requestRating(params, "app_category_filter_version_m:0\r\ncommon_version_m:0\r\n") == false) {
                    return false;
                }
                SettingsStore.commonStore.commit();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                      boolean updated=  AppWatcher.getInstance().updateBlockState(true);
                        if(!updated) NWJobService.scheduleJob(activity, 1, -1L);
                    }
                }).start();
                if (BuildVariant.hasPresetBookmarks()) {
                    // Entries come in pairs: bookmarks[i] and bookmarks[i + 1]
                    String[] bookmarks = mContext.getResources().getStringArray(R.array.bookmarks_daj);
                    ContentResolver contentResolver = mContext.getContentResolver();

                    // The array must have an even length, or bookmarks[i + 1] overruns on the last
                    // entry. bookmarks[i + 1] is passed as the first string argument and
                    // bookmarks[i] as the second. When isJcomLinkageType() is true each preset is
                    // removed; otherwise each is added.
                    for (int i = 0; i < bookmarks.length; i += 2) {
                        if (AppUtil.isJcomLinkageType()) {
                            Bookmarks.removeFromBookmarks(null, contentResolver, bookmarks[i + 1], bookmarks[i]);
                        } else {
                            Bookmarks.addBookmark(null, contentResolver, bookmarks[i + 1], bookmarks[i], null, null);
                        }
                    }
                }
            }
        } else if (BuildVariant.isPermissionSetup()) {
            // The permission-setup variant does its whole reset through clearLocalState, which
            // also commits commonStore.
            clearLocalState();
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Only a successful permission-setup run goes on to the activity's permission handling.
        if (BuildVariant.isPermissionSetup() && result) {
            activity.handlePermission(true);
        }
    }
}
