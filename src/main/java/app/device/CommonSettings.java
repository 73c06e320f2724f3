/*
 * Defines the key names for the settings file "common_settings.dat" and, when encryption is set
 * up, hands the value stored under "ENCODE_KEY" to the shared Browser.arsCryption. Every key
 * starts with "soho_" when BuildVariant.isBusinessEdition() is true and "ars3_" otherwise. The
 * keys from useDeviceAdminKey through bookmarkOptionKey all begin with commonSetKeyPrefix.
 */
package app.device;

import jp.co.obranix.consumer.ifilter.browser.Browser;

import variant.BuildVariant;

public class CommonSettings extends SettingsFile {
    public static final String commonVersionKey;
    public static final String commonCountKey;
    public static final String commonSetKeyPrefix;
    public static final String useDeviceAdminKey;
    public static final String useSystemProtectKey;
    public static final String bookmarkEnableKey;
    public static final String printEnableKey;
    public static final String clipboardEnableKey;
    public static final String downloadEnableKey;
    public static final String checkIntervalKey;
    public static final String telHistoryKey;
    public static final String locationHistoryKey;
    public static final String urlEditEnableKey;
    public static final String untrustedSiteAccessEnableKey;
    public static final String startpageEditEnableKey;
    public static final String startpageUrlKey;
    public static final String screenshotEnableKey;
    public static final String popupBlockModeKey;
    public static final String untrustedSiteAccessEnableVer2Key;
    public static final String useDContentsKey;
    public static final String bookmarkOptionKey;
    private static final String PREFIX;

    static {
        // PREFIX must be assigned first, because every key below reads it. Java rejects reading a
        // blank final field before it is definitely assigned, so moving this line down stops the
        // class from compiling. For example, in the business edition useDeviceAdminKey becomes
        // "soho_commonset_use_device_admin".
        PREFIX = BuildVariant.isBusinessEdition() ? "soho_" : "ars3_";

        commonVersionKey = PREFIX + "common_version";
        commonCountKey = PREFIX + "common_count";
        commonSetKeyPrefix = PREFIX + "commonset_";
        useDeviceAdminKey = PREFIX + "commonset_use_device_admin";
        useSystemProtectKey = PREFIX + "commonset_use_system_protect";
        bookmarkEnableKey = PREFIX + "commonset_bookmark_enable";
        printEnableKey = PREFIX + "commonset_print_enable";
        clipboardEnableKey = PREFIX + "commonset_clipboard_enable";
        downloadEnableKey = PREFIX + "commonset_download_enable";
        checkIntervalKey = PREFIX + "commonset_check_interval";
        telHistoryKey = PREFIX + "commonset_tel_history";
        locationHistoryKey = PREFIX + "commonset_location_history";
        urlEditEnableKey = PREFIX + "commonset_url_edit_enable";
        untrustedSiteAccessEnableKey = PREFIX + "commonset_untrusted_site_access_enable";
        startpageEditEnableKey = PREFIX + "commonset_startpage_edit_enable";
        startpageUrlKey = PREFIX + "commonset_startpage_url";
        screenshotEnableKey = PREFIX + "commonset_screenshot_enable";
        popupBlockModeKey = PREFIX + "commonset_popup_block_mode";
        untrustedSiteAccessEnableVer2Key = PREFIX + "commonset_untrusted_site_access_enable_ver2";
        useDContentsKey = PREFIX + "commonset_use_d_contents";
        bookmarkOptionKey = PREFIX + "commonset_bookmark_option";
    }

    CommonSettings() {
        super("common_settings.dat");
    }

    @Override
    public void initCryption() {
        // The inherited setup runs before the key is passed on. Browser.arsCryption is reached
        // through the class rather than an instance, so every user of it sees the key set from
        // this file's "ENCODE_KEY" value.
        super.initCryption();
        Browser.arsCryption.setKey(getValue("ENCODE_KEY"));
    }
}
