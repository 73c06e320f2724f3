/*
 * Keeps one process-wide copy of the browser preferences, loaded from the default
 * SharedPreferences the first time it is asked for; syncSharedPreferences can later refresh the
 * same fields in place. New tabs push four of the values into their WebView settings through
 * applyTo. The rest (security warnings, pop-up rule, home page) are read only through the getters.
 * clearPrivacyData is separate from the cached values and wipes history and the WebView's stored
 * data.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import androidx.preference.PreferenceManager;

import app.device.UrlConfig;

/**
 * The browser's settings, read from the default preferences (keys show_security_warnings,
 * block_popup_windows, save_formdata, load_images, enable_geolocation, text_size, homepage) and
 * applied to each new tab.
 */
public class BrowserSettings {
    /**
     * Built lazily; getInstance is synchronized so two threads cannot each create and load their
     * own copy.
     */
    private static BrowserSettings sInstance;

    private boolean mShowSecurityWarnings;
    private boolean mJavaScriptCanOpenWindowsAutomatically;
    private boolean mSaveFormData;
    private boolean mLoadsImagesAutomatically;
    private boolean mGeolocationEnabled;
    private WebSettings.TextSize mTextSize;
    private String mHomePage;

    public static synchronized BrowserSettings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BrowserSettings();
            sInstance.syncSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));
        }
        return sInstance;
    }

    public void syncSharedPreferences(Context context, SharedPreferences p) {
        mShowSecurityWarnings = p.getBoolean("show_security_warnings", true);
        // Stored inverted: block_popup_windows true, the default, gives false here.
        mJavaScriptCanOpenWindowsAutomatically = !p.getBoolean("block_popup_windows", true);
        mSaveFormData = p.getBoolean("save_formdata", true);
        mLoadsImagesAutomatically = p.getBoolean("load_images", true);
        mGeolocationEnabled = p.getBoolean("enable_geolocation", true);
        // valueOf needs a TextSize constant name such as "NORMAL" or "LARGER"; any other stored
        // string throws IllegalArgumentException.
        mTextSize = WebSettings.TextSize.valueOf(p.getString("text_size", "NORMAL"));
        // Without a stored homepage key, the home page is UrlConfig.naviUrl.
        mHomePage = p.getString("homepage", UrlConfig.naviUrl);
    }

    /**
     * Only form data, images, geolocation and text size are applied here, so the other settings
     * reach the WebView by other paths.
     */
    void applyTo(WebSettings settings) {
        settings.setSaveFormData(mSaveFormData);
        settings.setLoadsImagesAutomatically(mLoadsImagesAutomatically);
        settings.setGeolocationEnabled(mGeolocationEnabled);
        settings.setTextSize(mTextSize);
    }

    public boolean showSecurityWarnings() {
        return mShowSecurityWarnings;
    }

    public boolean getJavaScriptCanOpenWindowsAutomatically() {
        return mJavaScriptCanOpenWindowsAutomatically;
    }

    public WebSettings.TextSize getTextSize() {
        return mTextSize;
    }

    public String getHomePage() {
        return mHomePage;
    }

    public boolean getSaveFormData() {
        return mSaveFormData;
    }

    public boolean getLoadsImagesAutomatically() {
        return mLoadsImagesAutomatically;
    }

    public boolean getGeolocationEnabled() {
        return mGeolocationEnabled;
    }

    /**
     * Clears history (bookmarks keep their rows), form data, saved HTTP passwords, web storage and
     * location grants; all also clears the cookies.
     */
    public void clearPrivacyData(Context context, boolean all) {
        // Removes rows not marked as bookmarks first, so the update below touches only bookmark
        // rows and zeroes their visit count and date.
        context.getContentResolver().delete(UrlConfig.bookmarksUri, "bookmark = 0", null);
        ContentValues values = new ContentValues();
        values.put("visits", 0);
        values.put("date", 0);
        context.getContentResolver().update(UrlConfig.bookmarksUri, values, null, null);
        WebViewDatabase database = WebViewDatabase.getInstance(context);
        database.clearFormData();
        database.clearHttpAuthUsernamePassword();
        WebStorage.getInstance().deleteAllData();
        GeolocationPermissions.getInstance().clearAll();
        // Cookies survive unless all is true; the null callback means nothing is told when removal
        // ends.
        if (all) {
            CookieManager.getInstance().removeAllCookies(null);
        }
    }
}
