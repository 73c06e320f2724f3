/*
 * Static helpers shared across the app. Many of them read server-pushed policy from
 * SettingsStore's common and filter stores, or from the default SharedPreferences, to decide
 * features such as clipboard, downloads, bookmarks, screenshots, mixed content and cookies. Most
 * of these checks first require a non-empty ARID with AUTH_STATUS 2, sometimes together with an
 * expiry string, before they read the per-feature value. Clipboard clearing ties together the
 * multi-window callbacks, the paused and stopped flags and reference count in AppState, and a
 * lazily created ClipboardMonitor singleton. The remaining methods convert strings, bytes, URLs,
 * network state and Japan-local dates, including license expiry measured against the server clock.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.device.AppState;
import app.device.CommonSettings;
import app.device.FilterSettings;
import app.device.SettingsStore;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.ServerClock;
import jp.co.obranix.consumer.ifilter.browser.ResetEvent;
import variant.BuildVariant;

/**
 * Static utility methods used across the application.
 */
public abstract class AppUtil {

    /**
     * Created on the first setClipboardMonitoring call and reused for every later call; that
     * method's class-level lock guards its creation.
     */
    private static AppUtil.ClipboardMonitor clipboardMonitor;

    /**
     * Bit masks within the "agreement" preference: addAgreementFlags ORs them in and the
     * isAgreementBit…NotSet checks test them, so a stored 3 means both bits are set.
     */
    public static int agreementBit0 = 1;
    public static int agreementBit1 = 2;

    /**
     * Returns 0 when the useDContents setting is 0 or the app is not authenticated, 1 when the
     * stored token time is at or after contentsUpdateTime, and 2 otherwise. A never-stored token
     * time reads as -1, so against an update time of 0 or more it yields 2.
     */
    public static int getTokenStatus() {
        int communicationStatus = SettingsStore.commonStore.getIntOrDefault(CommonSettings.useDContentsKey, 0);
        if (communicationStatus != 0 && AppUtil.isAuthenticated()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
            long dContentsTokenTime = preferences.getLong("d_contents_token_time", -1);
            long contentsUpdateTime = SettingsStore.filterStore.getLong(FilterSettings.contentsUpdateTime, 0);
            return (dContentsTokenTime >= contentsUpdateTime) ? 1 : 2;
        } else {
            return 0;
        }
    }

    /**
     * The array order is GPS, network, fused, passive. isLocationEnabled only calls this on
     * Android 12 and later and only asks whether any entry is true.
     */
    public static boolean[] getLocationProviderStates() {
        LocationManager locationManager = (LocationManager) AppState.appContext.getSystemService(Context.LOCATION_SERVICE);
        return new boolean[]{
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER),
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER),
            locationManager.isProviderEnabled(LocationManager.FUSED_PROVIDER),
            locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)
        };
    }

    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress inetAddress = addresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception exception) {
            Log.e("Util", "getIPAddress", exception);
        }
        return "127.0.0.1";
    }

    /**
     * The WebView mixed-content mode: mixContentsEnable 3 allows always and 2 is the compatibility
     * mode. Any other value, and any unauthenticated state, never allows.
     */
    public static int getMixedContentMode() {
        if (!AppUtil.isAuthenticated()) {
            return WebSettings.MIXED_CONTENT_NEVER_ALLOW;
        } else {
            // A missing value reads as 0 and falls through to never-allow.
            int mixContentsEnable = SettingsStore.filterStore.getIntOrDefault(FilterSettings.mixContentsEnable, 0);
            if (mixContentsEnable == 3) {
                return WebSettings.MIXED_CONTENT_ALWAYS_ALLOW;
            } else if (mixContentsEnable == 2) {
                return WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE;
            } else if (mixContentsEnable == 1) {
                return WebSettings.MIXED_CONTENT_NEVER_ALLOW;
            } else {
                return WebSettings.MIXED_CONTENT_NEVER_ALLOW;
            }
        }
    }

    /**
     * Mode 1 selects a 20000 ms timeout; any other stored value gives 4000 ms.
     */
    public static int getRequestTimeout() {
        int timeout = SettingsStore.filterStore.getInt(FilterSettings.requestTimeoutMode);
        return timeout == 1 ? 20000 : 4000;
    }

    /**
     * Reads the value written by saveRegistrationType, or -1 if none was ever saved;
     * createCallRedirectionIntent only proceeds when it is 1.
     */
    public static int getRegistrationType() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
        return preferences.getInt("reg_mgr", -1);
    }

    public static String getStringResource(int resourceId) {
        return AppState.appContext.getString(resourceId);
    }

    public static String getFormattedString(int resourceId, Object... args) {
        return AppState.appContext.getString(resourceId, args);
    }

    /**
     * The application name becomes the resource's first format argument.
     */
    public static String getStringWithAppName(int resourceId) {
        Context appContext = AppState.appContext;
        String appName = appContext.getString(R.string.application_name);
        return appContext.getString(resourceId, appName);
    }

    /**
     * Shifts the caller's arguments one place to the right so the application name is argument 1.
     * For example, args ("A", 5) become (appName, "A", 5), so %1$s is the name and %2$s is "A".
     */
    public static String getFormattedStringWithAppName(int resourceId, Object... args) {
        Context appContext = AppState.appContext;
        Object[] formatArgs = new Object[args.length + 1];
        formatArgs[0] = appContext.getString(R.string.application_name);
        for (int i = 0; i < args.length; i++) {
            formatArgs[i + 1] = args[i];
        }
        return appContext.getString(resourceId, formatArgs);
    }

    /**
     * Outside the restricted variant, or when not authenticated, the mode is 1. Otherwise a Ver2
     * value of 2 wins; any other Ver2 value falls back to the older untrustedSiteAccessEnable key,
     * which defaults to 1.
     */
    public static int getMonitorMode() {
        if (!BuildVariant.isRestrictedVariant() || !AppUtil.isAuthenticated()) {
            return 1;
        }

        int newSetting = SettingsStore.commonStore.getInt(CommonSettings.untrustedSiteAccessEnableVer2Key);
        if (newSetting == 2) {
            return 2;
        }

        return SettingsStore.commonStore.getIntOrDefault(CommonSettings.untrustedSiteAccessEnableKey, 1);
    }

    /**
     * A URL with a fragment or query is returned unchanged, so only a bare trailing slash is
     * removed. An empty string is returned as is.
     */
    public static String stripTrailingSlash(String url) {
        if (url.length() > 0 && url.charAt(url.length() - 1) == '/' &&
            url.indexOf('#') == -1 && url.indexOf('?') == -1) {
            return url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Unlike isAuthenticated, this does not look at AUTH_EXPIRE_TIME. It needs a non-empty ARID,
     * AUTH_STATUS 2 and useAutoInitialize 1.
     */
    public static boolean isContentsEnabled() {
        String arid = SettingsStore.commonStore.getString("ARID");
        int authStatus = SettingsStore.commonStore.getInt("AUTH_STATUS");
        int autoInitEnabled = SettingsStore.filterStore.getInt(FilterSettings.useAutoInitialize);
        return arid.length() > 0 && authStatus == 2 && autoInitEnabled == 1;
    }

    /**
     * The shared authentication test used by many checks here. All three must hold: a non-empty
     * ARID, AUTH_STATUS 2, and an expiry string of at least 8 characters.
     */
    public static boolean isAuthenticated() {
        String arid = SettingsStore.commonStore.getString("ARID");
        String authExpireTime = SettingsStore.commonStore.getString("AUTH_EXPIRE_TIME");
        int authStatus = SettingsStore.commonStore.getInt("AUTH_STATUS");

        return arid.length() > 0 && authStatus == 2 && authExpireTime.length() >= 8;
    }

    /**
     * Returns true only for a non-empty ARID with AUTH_STATUS 2 and clipboardEnable 0. Modes 2 and
     * 3 leave copying possible and are handled by the multi-window and clearClipboardForMode
     * methods.
     */
    public static boolean isClipboardDisabled() {
        String arid = SettingsStore.commonStore.getString("ARID");
        int authStatus = SettingsStore.commonStore.getInt("AUTH_STATUS");
        int clipboardEnable = SettingsStore.commonStore.getInt(CommonSettings.clipboardEnableKey);
        return arid.length() > 0 && authStatus == 2 && clipboardEnable == 0;
    }

    /**
     * Same shape as isClipboardDisabled, but for downloadEnable; the expiry is not checked.
     */
    public static boolean isDownloadDisabled() {
        String arid = SettingsStore.commonStore.getString("ARID");
        int authStatus = SettingsStore.commonStore.getInt("AUTH_STATUS");
        int downloadEnable = SettingsStore.commonStore.getInt(CommonSettings.downloadEnableKey);
        return arid.length() > 0 && authStatus == 2 && downloadEnable == 0;
    }

    /**
     * Private browsing set by the server: no history is kept and form data and privacy data are
     * cleared.
     */
    public static boolean isHistoryDisabled() {
        return AppUtil.isAuthenticated() && SettingsStore.filterStore.getInt(FilterSettings.privateBrowse) == 1;
    }

    /**
     * Requires a non-empty ARID with AUTH_STATUS 2. Then returns true when clipboardEnable is 0 or
     * 2; a missing key reads as 1 and, like 3 or any other value, gives false.
     */
    public static boolean isAuthorizedAndEnabled() {
        String arid = SettingsStore.commonStore.getString("ARID");
        int authStatus = SettingsStore.commonStore.getInt("AUTH_STATUS");

        if (arid.length() > 0 && authStatus == 2) {
            int clipboardEnable = SettingsStore.commonStore.getIntOrDefault(CommonSettings.clipboardEnableKey, 1);
            return clipboardEnable == 0 || clipboardEnable == 2;
        }
        return false;
    }

    /**
     * All three conditions must hold; expiry is not considered.
     */
    public static boolean isAuthorizedFeatureEnabled() {
        return SettingsStore.commonStore.getString("ARID").length() > 0
                && SettingsStore.commonStore.getInt("AUTH_STATUS") == 2
                && SettingsStore.filterStore.getInt(FilterSettings.authorizedFeatureEnable) == 1;
    }

    /**
     * Drives updateSecureWindowFlag: true only for a non-empty ARID with AUTH_STATUS 2 and
     * screenshotEnable 0.
     */
    public static boolean isSecureScreenRequired() {
        String arid = SettingsStore.commonStore.getString("ARID");
        int authStatus = SettingsStore.commonStore.getInt("AUTH_STATUS");
        int screenshotEnable = SettingsStore.commonStore.getInt(CommonSettings.screenshotEnableKey);
        return arid.length() > 0 && authStatus == 2 && screenshotEnable == 0;
    }

    /**
     * Written as the inverse of the other checks: bookmarks stay enabled unless the ARID is
     * present, AUTH_STATUS is 2 and bookmarkEnable is 0.
     */
    public static boolean isBookmarkEnabled() {
        String arid = SettingsStore.commonStore.getString("ARID");
        int authStatus = SettingsStore.commonStore.getInt("AUTH_STATUS");
        int bookmarkEnable = SettingsStore.commonStore.getInt(CommonSettings.bookmarkEnableKey);

        return arid.length() <= 0 || authStatus != 2 || bookmarkEnable != 0;
    }

    /**
     * A null context, a missing ConnectivityManager or no active network all count as
     * disconnected.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        // Get current network information
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isConnected();
        } else {
            // Not connected when no active network available
            return false;
        }
    }

    /**
     * All three must hold: the "monitoring_location" preference (false when unset), some location
     * provider being on, and fine-location permission.
     */
    public static boolean isLocationMonitoringEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
        return preferences.getBoolean("monitoring_location", false) &&
                AppUtil.isLocationEnabled() &&
                PermissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Always returns true when unauthenticated. When authenticated it follows fullscreenEnable,
     * where a missing value counts as 1.
     */
    public static boolean isLinkageEnabled() {
        if (!AppUtil.isAuthenticated()) {
            return true;
        } else {
            return SettingsStore.filterStore.getIntOrDefault(FilterSettings.fullscreenEnable, 1) == 1;
        }
    }

    /**
     * From Android 12 on, each provider is asked directly. Earlier versions read the
     * LOCATION_PROVIDERS_ALLOWED secure setting, where null or empty means no provider is allowed.
     */
    public static boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean[] providerStates = AppUtil.getLocationProviderStates();

            // Return true if any location provider is enabled
            for (boolean isEnabled : providerStates) {
                if (isEnabled) {
                    return true;
                }
            }
            return false;
        } else {
            String allowedLocationProviders = Settings.Secure.getString(AppState.appContext.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            return allowedLocationProviders != null && allowedLocationProviders.length() > 0;
        }
    }

    /**
     * Scans every network the ConnectivityManager knows, not only the active one, so a VPN on any
     * of them yields true.
     */
    public static boolean hasVpnNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            // Iterate through all networks - wifi, mobile, VPN... etc
            Network[] networkList = connectivityManager.getAllNetworks();

            for (Network network : networkList) {
                // Get network capabilities of each network
                NetworkCapabilities nwCapabilities = connectivityManager
                        .getNetworkCapabilities(network);

                // Return true if network uses VPN transport
                if (nwCapabilities != null && nwCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as hasVpnNetwork, but for the cellular transport.
     */
    public static boolean hasCellularNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both the indefinite and the Jcom build variant must be active before the stored linkage type
     * is read, and it must equal "JCOM" exactly.
     */
    public static boolean isJcomLinkageType() {
        if (!BuildVariant.isIndefiniteVariant()) {
            return false;
        }

        if (!BuildVariant.isJcomVariant()) {
            return false;
        }

        String linkageType = SettingsStore.commonStore.getString("local_settings_linkage_type");
        return linkageType.equals("JCOM");
    }

    /**
     * UTF-8 is a charset every Java runtime must support, so the empty-string fallback is not
     * expected to run.
     */
    public static String bytesToUtf8String(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            Log.e("Util", "ByteToUtf8String", exception);
            return "";
        }
    }

    public static boolean isPrivateAddress(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        // split drops trailing empty strings, so "1.2.3." yields three tokens and fails the length
        // check.
        String[] tokens = host.split("\\.");

        if (tokens.length != 4) {
            return false;
        }

        int[] addressBytes = new int[]{-1, -1, -1, -1};
        try {
            for (int i = 0; i < 4; i++) {
                // A non-numeric token throws NumberFormatException, which the catch turns into
                // false.
                addressBytes[i] = Integer.parseInt(tokens[i]);

                if (addressBytes[i] < 0 || addressBytes[i] > 255) {
                    return false;
                }
            }

            // Check for private address ranges
            if (addressBytes[0] == 127) {
                // 127.0.0.0-127.255.255.255
                return true;
            }

            if (addressBytes[0] == 192 && addressBytes[1] == 168) {
                // 192.168.0.0-192.168.255.255
                return true;
            }

            if (addressBytes[0] == 172 && addressBytes[1] >= 16 && addressBytes[1] <= 31) {
                // 172.16.0.0-172.31.255.255
                return true;
            }

            if (addressBytes[0] == 10) {
                // 10.0.0.0-10.255.255.255
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static String intToString(int value) {
        return String.valueOf(value);
    }

    /**
     * True when bit 0 (value 1) is missing from the stored flags; for example, flags 2 gives true.
     */
    public static boolean isAgreementBit0NotSet() {
        int flags = getAgreementFlags();
        return (flags & agreementBit0) != agreementBit0;
    }

    public static String longToString(long value) {
        return String.valueOf(value);
    }

    /**
     * Same test for bit 1 (value 2): flags 1 gives true, flags 3 gives false.
     */
    public static boolean isAgreementBit1NotSet() {
        int flags = getAgreementFlags();
        return (flags & agreementBit1) != agreementBit1;
    }

    /**
     * Throws NumberFormatException for non-numeric or out-of-range input; the caller has to handle
     * it.
     */
    public static int stringToInt(String value) {
        return Integer.parseInt(value);
    }

    public static boolean isThirdPartyCookieAllowed() {
        int thirdPartyCookieEnable = SettingsStore.filterStore.getIntOrDefault(
                FilterSettings.thirdPartyCookieEnable, 1);

        String arid = SettingsStore.commonStore.getString("ARID");
        int authStatus = SettingsStore.commonStore.getInt("AUTH_STATUS");

        // Allowed when third-party cookies are on (missing counts as 1) or when ARID and
        // AUTH_STATUS 2 are not both present.
        return thirdPartyCookieEnable == 1 || arid.length() <= 0 || authStatus != 2;
    }

    /**
     * Throws NumberFormatException for non-numeric or out-of-range input.
     */
    public static long stringToLong(String value) {
        return Long.parseLong(value);
    }

    /**
     * Acts only on Android 7 and later while the activity is in multi-window mode. The Handler
     * binds to the calling thread's Looper, so the call must come from a Looper thread such as the
     * main thread.
     */
    public static void handleMultiWindowEntered(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode()) {
            // Marking paused lets the delayed task detect whether handleMultiWindowExited ran in
            // between, since that call resets paused.
            AppState.setPaused(true);

            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppState.setStopped(false);

                    // If an exit callback cleared paused within the 200 ms delay, the clipboard
                    // clear, the ResetEvent notification and the reset are skipped.
                    if (AppState.isPaused()) {
                        // Clear clipboard if mode is 2 and authenticated
                        if (SettingsStore.commonStore.getInt(CommonSettings.clipboardEnableKey) == 2
                                && AppUtil.isAuthenticated()) {
                            AppUtil.clearClipboard(activity);
                        }
                        ResetEvent.notifyMultiWindowMode();
                        AppState.setPaused(false);
                    }
                }
            }, 200);
        }
    }

    /**
     * Listener that empties the clipboard whenever non-empty text is copied while AppState's
     * reference count is above 0. A new instance starts with monitoring true and no listener
     * attached.
     */
    private static class ClipboardMonitor implements ClipboardManager.OnPrimaryClipChangedListener {
        private ClipboardManager clipboardManager;
        private boolean monitoring;

        /**
         * Looper.prepare throws if this thread already has a Looper, so the retry only succeeds on
         * threads that lack one.
         */
        public ClipboardMonitor(Context context) {
            this.monitoring = true;

            try {
                // Get ClipboardManager service
                this.clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            } catch (RuntimeException e) {
                // Retry after preparing a Looper on this thread
                Looper.prepare();
                this.clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            }
        }

        /**
         * Passing the current value does nothing. Switching to false first empties the clipboard
         * and then attaches the listener; switching to true detaches it.
         */
        public void setMonitoring(boolean monitoring) {
            if (this.monitoring != monitoring) {
                // Listener is only registered while the flag is false
                if (monitoring) {
                    this.clipboardManager.removePrimaryClipChangedListener(this);
                } else {
                    // Clear clipboard before adding listener
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        this.clipboardManager.clearPrimaryClip();
                    } else {
                        ClipData clipData = ClipData.newPlainText(null, "");
                        this.clipboardManager.setPrimaryClip(clipData);
                    }
                    this.clipboardManager.addPrimaryClipChangedListener(this);
                }
                this.monitoring = monitoring;
            } else {
                return;
            }
        }

        @Override
        public void onPrimaryClipChanged() {
            // Only the first item is inspected, and non-text or empty-text clips are left alone.
            ClipData clipData = this.clipboardManager.getPrimaryClip();
            if (clipData != null) {
                ClipData.Item item = clipData.getItemAt(0);
                if (item != null) {
                    CharSequence text = item.getText();

                    // Clear clipboard when text exists and reference count is greater than 0
                    if (text != null && text.length() != 0 && AppState.getRefCount() > 0) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            ClipData emptyClip = ClipData.newPlainText(null, "");
                            this.clipboardManager.setPrimaryClip(emptyClip);
                        } else {
                            this.clipboardManager.clearPrimaryClip();
                        }
                    }
                }
            }
        }
    }

    /**
     * Bitwise-ORs into "agreement", so bits are only ever added; for example, stored 1 plus flags
     * 2 gives 3. apply() updates the in-memory value at once, so getAgreementFlags sees it
     * immediately.
     */
    public static void addAgreementFlags(int flags) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
        int current = preferences.getInt("agreement", 0);
        preferences.edit().putInt("agreement", current | flags).apply();
    }

    /**
     * Gated like handleMultiWindowEntered. It clears paused, which cancels a pending entered task,
     * and sets stopped. 200 ms later, if stopped is still set, it clears the clipboard for mode 3
     * and resets stopped; an entered task running in between clears stopped first.
     */
    public static void handleMultiWindowExited(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode()) {
            AppState.setPaused(false);
            AppState.setStopped(true);

            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.isStopped()) {
                        // Clear clipboard if mode is 3 and authenticated
                        if (SettingsStore.commonStore.getInt(CommonSettings.clipboardEnableKey) == 3
                                && AppUtil.isAuthenticated()) {
                            AppUtil.clearClipboard(activity);
                        }
                        AppState.setStopped(false);
                    }
                }
            }, 200);
        }
    }

    /**
     * A null argument is appended as "null". 128 is only the initial capacity.
     */
    public static String concatStrings(String... args) {
        StringBuilder sb = new StringBuilder(128);
        for (String s : args) {
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Sends "true" or "false" for isAuthenticated to a fixed external content provider through
     * call(), but only if that authority resolves on the device. Failures of the call are logged
     * and swallowed.
     */
    public static void notifyLicenseProvider() {
        Uri uri = Uri.parse("content://com.glance.lockscreen/anshinfilter_status");
        ContentResolver contentResolver = AppState.appContext.getContentResolver();

        // Check if ContentProvider authority exists
        if (AppState.appContext.getPackageManager().resolveContentProvider(uri.getAuthority(), 0) != null) {
            try {
                String status = AppUtil.isAuthenticated() ? "true" : "false";
                contentResolver.call(uri, "UPDATE_STATUS", status, null);
            } catch (Exception e) {
                Log.d("UTIL", "notifyLicense content provider error");
            }
        }
    }

    /**
     * AUTH_STATUS 0 counts as valid without an expiry check. Otherwise the days left, measured
     * from the server clock, must be 0 or more, so the expiry day itself is still valid, while the
     * -1 returned for a malformed date is not.
     */
    public static boolean isLicenseValid() {
        if (SettingsStore.commonStore.getInt("AUTH_STATUS") == 0) {
            // Always valid when auth status is 0
            return true;
        } else {
            int daysUntilExpiry = AppUtil.getDaysUntilExpiry(ServerClock.getCurrentTime());
            // Valid when days remaining is 0 or more
            return daysUntilExpiry >= 0;
        }
    }

    /**
     * Returns 9999 for an indefinite license on the indefinite variant. Otherwise it returns the
     * whole days from the timestamp's Japan-local date to AUTH_EXPIRE_TIME, read as yyyyMMdd, or
     * -1 for a malformed or all-zero expiry or a parse failure. For example, an expiry five days
     * after today's Japan date gives 5, and the same day gives 0.
     */
    public static int getDaysUntilExpiry(long timestamp) {
        // Return 9999 for indefinite licenses
        if (BuildVariant.isIndefiniteVariant() &&
                SettingsStore.commonStore.getInt("INDEFINITE_LICENSE") == 1) {
            return 9999;
        }

        String expireTime = SettingsStore.commonStore.getString("AUTH_EXPIRE_TIME");
        // Invalid return value when format is incorrect
        if (expireTime.length() == 8 && !expireTime.equals("00000000")) {
            // Format expiry date as yyyy/MM/dd
            String formattedExpireDate = AppUtil.concatStrings(expireTime.substring(0, 4), "/", expireTime.substring(4, 6), "/",
                    expireTime.substring(6, 8));

            // Format current date from timestamp
            Calendar calendar = AppUtil.getJapanCalendar(timestamp);
            // Calendar months are 0-based, hence the +1. The fields are not zero-padded, so the
            // string has the form yyyy/M/d.
            String formattedCurrentDate = AppUtil.concatStrings(AppUtil.intToString(calendar.get(Calendar.YEAR)), "/",
                    String.valueOf(calendar.get(Calendar.MONTH) + 1), "/",
                    String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));

            try {
                // Calculate and return difference in days
                return AppUtil.daysBetweenDates(formattedExpireDate, formattedCurrentDate);
            } catch (ParseException exception) {
                exception.printStackTrace();
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * startIndex + length must stay within source, or ArrayIndexOutOfBoundsException is thrown; a
     * length of 0 returns an empty array.
     */
    public static byte[] copyBytes(byte[] source, int startIndex, int length) {
        byte[] dest = new byte[length];
        for (int i = 0; i < length; i++) {
            dest[i] = source[startIndex + i];
        }
        return dest;
    }

    /**
     * Replaces the first occurrence, or every non-overlapping occurrence from left to right when
     * replaceMultiple is true. For example, ("aXbXc", "X", "-", false) gives "a-bXc", and with
     * true it gives "a-b-c".
     */
    public static String replaceSubstring(String str, String pattern, String replacement, boolean replaceMultiple) {
        StringBuilder sb = new StringBuilder();
        int patternLength = pattern.length();
        int searchStart = 0;

        int position;
        do {
            position = str.indexOf(pattern, searchStart);
            if (position < 0) {
                break;
            }

            sb.append(str.substring(searchStart, position));
            sb.append(replacement);
            // Searching resumes after the match, so text inside an inserted replacement is never
            // rescanned.
            searchStart = position + patternLength;
        } while (replaceMultiple);

        // Appends whatever follows the last match; when nothing matched, this is the whole input.
        if (searchStart < str.length()) {
            sb.append(str.substring(searchStart));
        }

        return sb.toString();
    }

    /**
     * Returns false and shows a toast while less than 60000 ms have passed since
     * "app_cancel_request_time"; an unset time of 0 always passes. It only reads that time and
     * never records a new one.
     */
    public static boolean checkCancelRequestCooldown(Activity activity) {
        long lastRequestTime = PreferenceManager.getDefaultSharedPreferences(activity).getLong("app_cancel_request_time", 0);
        if (lastRequestTime + 60000 > System.currentTimeMillis()) {
            Toast.makeText(activity, R.string.wait_1min, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Lazily creates the single monitor with the first caller's context, and later contexts are
     * ignored. synchronized prevents two threads from creating two monitors.
     */
    public static synchronized void setClipboardMonitoring(Context context, boolean monitoring) {
        if (clipboardMonitor == null) {
            clipboardMonitor = new AppUtil.ClipboardMonitor(context);
        }
        clipboardMonitor.setMonitoring(monitoring);
    }

    /**
     * Reads the first four copied bytes as a little-endian int; for example, bytes 01 02 00 00
     * give 0x201 = 513. length must be at least 4, or getInt throws BufferUnderflowException.
     */
    public static int bytesToIntLittleEndian(byte[] data, int startIndex, int length) {
        ByteBuffer buffer = ByteBuffer.allocate(length);

        buffer.order(ByteOrder.LITTLE_ENDIAN);

        byte[] byteArray = new byte[length];
        for (int i = 0; i < length; i++) {
            byteArray[i] = data[startIndex + i];
        }

        // The buffer is flipped after the put so that getInt reads from index 0.
        buffer.put(byteArray);
        ((Buffer) buffer).flip();
        return buffer.getInt();
    }

    /**
     * Policy is re-read on each call, so it must be called again after settings change for the
     * window flag to follow.
     */
    public static void updateSecureWindowFlag(Activity activity) {
        Window window = activity.getWindow();
        if (AppUtil.isSecureScreenRequired()) {
            // FLAG_SECURE blocks screenshots and non-secure displays.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so the result's length equals length. It
     * returns "" only if the charset lookup fails.
     */
    public static String bytesToIso88591String(byte[] data, int startIndex, int length) {
        byte[] byteArray = new byte[length];
        for (int i = 0; i < length; i++) {
            byteArray[i] = data[startIndex + i];
        }
        String result = "";
        try {
            result = new String(byteArray, "iso-8859-1");
        } catch (UnsupportedEncodingException exception) {
            Log.e("Util", "chgString", exception);
        }

        return result;
    }

    /**
     * Written asynchronously with apply(); getRegistrationType reads it back.
     */
    public static void saveRegistrationType(int registrationType) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("reg_mgr", registrationType);
        editor.apply();
    }

    /**
     * clearPrimaryClip exists only from Android 9, so earlier versions overwrite the clipboard
     * with an empty plain-text clip.
     */
    public static void clearClipboard(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ClipboardManager clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.clearPrimaryClip();
        } else {
            AppUtil.setClipboardText(context, "");
        }
    }

    /**
     * An interrupt ends the sleep early and is logged, and the method then returns normally.
     */
    public static void sleepQuietly(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException exception) {
            Log.e("Util", "sleep", exception);
        }
    }

    /**
     * Mode 3 clears only when AppState's reference count is exactly 1 and the user is
     * authenticated; the return value tells whether it cleared.
     */
    public static boolean clearClipboardForMode3(Context context) {
        int clipboardEnable = SettingsStore.commonStore.getInt(CommonSettings.clipboardEnableKey);
        if (clipboardEnable != 3 || AppState.getRefCount() != 1 || !AppUtil.isAuthenticated()) {
            return false;
        }
        AppUtil.clearClipboard(context);
        return true;
    }

    /**
     * A null prefix yields false; a null text still throws NullPointerException.
     */
    public static boolean startsWithSafe(String text, String prefix) {
        if (prefix == null) {
            return false;
        } else {
            return text.startsWith(prefix);
        }
    }

    /**
     * Mode 2 clears only when the reference count is exactly 0 and the user is authenticated; the
     * return value tells whether it cleared.
     */
    public static boolean clearClipboardForMode2(Context context) {
        int clipboardEnable = SettingsStore.commonStore.getInt(CommonSettings.clipboardEnableKey);
        if (clipboardEnable != 2 || AppState.getRefCount() != 0 || !AppUtil.isAuthenticated()) {
            return false;
        }
        AppUtil.clearClipboard(context);
        return true;
    }

    public static String trimLastPathSegment(String url) {
        Uri uri = Uri.parse(url);
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder(128);
        for (int i = 0; i < segments.size() - 1; i++) {
            sb.append('/').append(segments.get(i));
        }
        sb.append('/');
        Uri.Builder uriBuilder = uri.buildUpon();
        uriBuilder.path(sb.toString());
        return uriBuilder.toString();
    }

    /**
     * Replaces the primary clip with an unlabeled plain-text clip.
     */
    public static void setClipboardText(Context context, CharSequence text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(null, text);
        clipboardManager.setPrimaryClip(clipData);
    }

    public static String stripDefaultPort(String url) {
        if (url.startsWith("http://")) {
            int firstSlashPosition = url.indexOf("/", 7);
            if (firstSlashPosition != -1) {
                int httpPortIndex = url.indexOf(":80/", 7);
                // Tying the match to the first slash ensures that the ":80/" found is the port and
                // not text later in the path.
                if (firstSlashPosition != -1 && firstSlashPosition == httpPortIndex + 3) {
                    return url.replaceFirst(":80/", "/");
                }
            } else {
                int portPosition = url.indexOf(":80", 7);
                if (portPosition != -1 && portPosition == url.length() - 3) {
                    return url.replaceFirst(":80", "");
                }
            }
        } else if (url.startsWith("https://")) {
            int firstSlash = url.indexOf("/", 8);
            if (firstSlash != -1) {
                int portIndex = url.indexOf(":443/", 8);
                if (firstSlash != -1 && firstSlash == portIndex + 4) {
                    return url.replaceFirst(":443/", "/");
                }
            } else {
                int portPosition = url.indexOf(":443", 8);
                if (portPosition != -1 && portPosition == url.length() - 4) {
                    url = url.replaceFirst(":443", "");
                }
            }
        }

        return url;
    }

    /**
     * Parses both strings with the Japan-locale date format of style 2 (MEDIUM) and returns start
     * minus end in days, so a later start is positive. Throws ParseException if either string does
     * not parse.
     */
    public static int daysBetweenDates(String startDate, String endDate) throws ParseException {
        Date start = DateFormat.getDateInstance(2, Locale.JAPAN).parse(startDate);
        Date end = DateFormat.getDateInstance(2, Locale.JAPAN).parse(endDate);

        return AppUtil.daysBetween(start, end);
    }

    private static int daysBetween(Date startDate, Date endDate) {
        long millisBetween = startDate.getTime() - endDate.getTime();
        // Integer division truncates toward zero, so a partial day counts as none.
        return (int)(millisBetween / 86400000);
    }

    public static String normalizeUrlScheme(String url) {
        int colonPosition = url.indexOf(':');
        boolean isLowerCase = true;
        for (int i = 0; i < colonPosition; i++) {
            char character = url.charAt(i);
            if (!Character.isLetter(character)) {
                break;
            }

            isLowerCase &= Character.isLowerCase(character);
            // The rewrite happens only when the loop reaches the last character before the colon,
            // which means every scheme character was a letter.
            if (i == colonPosition -1 && !isLowerCase) {
                url = url.substring(0, colonPosition).toLowerCase() + url.substring(colonPosition);
            }
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            if (url.startsWith("http:") || url.startsWith("https:")) {
                if (url.startsWith("http:/") || url.startsWith("https:/")) {
                    // The first '/' in the string is the one right after the colon, so this
                    // doubles it.
                    url = url.replaceFirst("/", "//");
                } else {
                    url = url.replaceFirst(":", "://");
                }
            }
        }
        return url;
    }

    /**
     * Bit set used by the agreement checks; 0 when nothing has been stored.
     */
    public static int getAgreementFlags() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
        return preferences.getInt("agreement", 0);
    }

    public static int getConditionalValue() {
        // locationTime0 is read and returned only when locationTimePrefix is 1.
        int locationTimePrefix = SettingsStore.filterStore.getInt(FilterSettings.locationTimePrefix);
        if (locationTimePrefix != 1) {
            // Return -1 when condition is not met
            return -1;
        }

        return SettingsStore.filterStore.getInt(FilterSettings.locationTime0);
    }

    /**
     * Retrieves the stored automatic initialization timing from settings.
     *
     * Checks the {@code FilterSettings.autoInitializeTimingVer2} preference
     * and returns its stored value.
     *
     * @return The stored timing value as an {@code int}.
     */
    public static int getAutoInitializeTiming() {
        return SettingsStore.filterStore.getInt(FilterSettings.autoInitializeTimingVer2);
    }

    /**
     * "Japan" is a time-zone ID, so the date fields read from the result are Japan-local whatever
     * the device zone is.
     */
    public static Calendar getJapanCalendar(long timestamp) {
        Calendar calendar =  Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Japan"));
        calendar.setTime(new Date(timestamp));
        return calendar;
    }

    /**
     * Creates an Intent to request the call redirection role on Android 10 or higher when the app
     * is authenticated, the registration type is 1, the role is available and not yet held.
     * The user will need to explicitly grant the role via a system dialog.
     *
     * @param context The context used to obtain the RoleManager.
     * @return An Intent for requesting the role, or null if not applicable or already held.
     */
    public static Intent createCallRedirectionIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppUtil.isAuthenticated()) {
            if (AppUtil.getRegistrationType() == 1) {
                // RoleManager exists from Android 10, which the outer version check guarantees.
                RoleManager roleManager = (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
                if (roleManager.isRoleAvailable(RoleManager.ROLE_CALL_REDIRECTION) && !roleManager.isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION)) {
                    Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION);
                    return intent;
                }
            }
        }
        return null;
    }

    /**
     * Japan-local date as zero-padded yyyyMMdd, the same layout in which AUTH_EXPIRE_TIME is read.
     */
    public static String formatDateCompact(long timestamp){
        Calendar calendar = getJapanCalendar(timestamp);
        return String.format("%04d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }
}
