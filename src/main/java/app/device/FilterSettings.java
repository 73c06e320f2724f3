/*
 * Binds filter_settings.dat through its SettingsFile superclass and defines the key names for
 * filter settings. Every key begins with a prefix chosen once, when the class is initialized:
 * "soho_" on Soho variants and "ars3_" otherwise. So the same constant names give different key
 * strings in each variant. Most keys continue with "filterset_", and DeviceSettings.getGroupId
 * reads groupId from SettingsStore.filterStore.
 */
package app.device;

import variant.BuildVariant;

/**
 * Settings store backed by filter_settings.dat, plus the preference key names used with the setting
 * stores.
 */
public class FilterSettings extends SettingsFile
{
    /**
     * Package-private, so only code in app.device can create this store.
     */
    FilterSettings()
    {
        super("filter_settings.dat");
    }

    /**
     * Evaluated once when the class is initialized, so every key depends on isSoho's answer at
     * that moment. prefix must stay declared above the keys, because a static initializer cannot
     * use a field declared below it by its simple name; that forward reference does not compile.
     */
    private static final String prefix = BuildVariant.isSoho() ? "soho_" : "ars3_";

    /**
     * Equal to the start of every following key except contentsUpdateTime.
     */
    public static final String filterSetPrefix = prefix + "filterset_";
    public static final String filterVersion = prefix + "filter_version";

    public static final String invincibleTime = prefix + "filterset_invincible_time";
    /**
     * strTimePrefix plus an index gives the same strings as strTime0 to strTime6. For example,
     * index 3 on a Soho variant gives "soho_filterset_strtime_3".
     */
    public static final String strTimePrefix = prefix + "filterset_strtime_";
    public static final String strTime0 = prefix + "filterset_strtime_0";
    public static final String strTime1 = prefix + "filterset_strtime_1";
    public static final String strTime2 = prefix + "filterset_strtime_2";
    public static final String strTime3 = prefix + "filterset_strtime_3";
    public static final String strTime4 = prefix + "filterset_strtime_4";
    public static final String strTime5 = prefix + "filterset_strtime_5";
    public static final String strTime6 = prefix + "filterset_strtime_6";

    /**
     * Built the same way: timeLimitMinPrefix plus 0 to 6 equals timeLimitMin0 to timeLimitMin6.
     */
    public static final String timeLimitMinPrefix = prefix + "filterset_timelimit_min_";
    public static final String timeLimitMin0 = prefix + "filterset_timelimit_min_0";
    public static final String timeLimitMin1 = prefix + "filterset_timelimit_min_1";
    public static final String timeLimitMin2 = prefix + "filterset_timelimit_min_2";
    public static final String timeLimitMin3 = prefix + "filterset_timelimit_min_3";
    public static final String timeLimitMin4 = prefix + "filterset_timelimit_min_4";
    public static final String timeLimitMin5 = prefix + "filterset_timelimit_min_5";
    public static final String timeLimitMin6 = prefix + "filterset_timelimit_min_6";

    /**
     * Built the same way again: locationTimePrefix plus 0 to 6 equals locationTime0 to
     * locationTime6.
     */
    public static final String locationTimePrefix = prefix + "filterset_location_time_";
    public static final String locationTime0 = prefix + "filterset_location_time_0";
    public static final String locationTime1 = prefix + "filterset_location_time_1";
    public static final String locationTime2 = prefix + "filterset_location_time_2";
    public static final String locationTime3 = prefix + "filterset_location_time_3";
    public static final String locationTime4 = prefix + "filterset_location_time_4";
    public static final String locationTime5 = prefix + "filterset_location_time_5";
    public static final String locationTime6 = prefix + "filterset_location_time_6";

    public static final String setTime = prefix + "filterset_set_time";

    public static final String useProcessBlock = prefix + "filterset_use_process_block";
    public static final String appCategory = prefix + "filterset_app_category";
    public static final String blockType = prefix + "filterset_block_type";
    public static final String blockCancel = prefix + "filterset_block_cancel";
    public static final String blockState = prefix + "filterset_block_state";

    public static final String blockOff = prefix + "filterset_block_off";
    public static final String blockComment = prefix + "filterset_block_comment";
    public static final String notifyTimeLimit = prefix + "filterset_notify_time_limit";
    public static final String useKillBrowser = prefix + "filterset_use_kill_browser";

    public static final String filterFatalMode = prefix + "filterset_filter_fatalmode";
    public static final String arsFatalMode = prefix + "filterset_ars_fatalmode";

    public static final String countCancelUrlOk = prefix + "filterset_count_cancel_url_ok";
    public static final String countCancelUrlNg = prefix + "filterset_count_cancel_url_ng";
    public static final String countCancelTimer = prefix + "filterset_count_cancel_timer";

    public static final String safeFilterMode = prefix + "filterset_safefilter_mode";
    public static final String blockMode = prefix + "filterset_block_mode";

    /**
     * On Soho, DeviceSettings.getGroupId returns this value, or "0" when it is empty.
     */
    public static final String groupId = prefix + "filterset_group_id";

    public static final String affiliationUsernames = prefix + "filterset_affiliation_usernames";

    public static final String groupPassword = prefix + "filterset_group_password";
    public static final String privateBrowse = prefix + "filterset_private_browse";
    public static final String useCookie = prefix + "filterset_use_cookie";

    public static final String thirdPartyCookieEnable = prefix + "filterset_third_party_cookie_enable";
    public static final String useAutoInitialize = prefix + "filterset_use_auto_initialize";
    public static final String fullscreenEnable = prefix + "filterset_fullscreen_enable";
    public static final String pcnameEditEnable = prefix + "filterset_pcname_edit_enable";
    public static final String mixContentsEnable = prefix + "filterset_mix_contents_enable";
    public static final String requestTimeoutMode = prefix + "filterset_request_timeout_mode";
    public static final String authorizedFeatureEnable = prefix + "filterset_authorized_feature_enable";
    public static final String environmentOption = prefix + "filterset_environment_option";
    public static final String filterStatusKey = prefix + "filterset_filter_status";

    public static final String useLinkageApp = prefix + "filterset_use_linkage_app";

    /**
     * "_ver2" is part of the stored key string, so this key is separate from any key without that
     * suffix.
     */
    public static final String autoInitializeTimingVer2 = prefix + "filterset_auto_initialize_timing_ver2";
    public static final String useInitializeTimeSpan = prefix + "filterset_use_initialize_time_span";
    public static final String initializeTimeSpan = prefix + "filterset_initialize_time_span";
    public static final String autoInitializeClipboardEnable = prefix + "filterset_auto_initialize_clipboard_enable";
    public static final String autoInitializeCookieEnable = prefix + "filterset_auto_initialize_cookie_enable";
    public static final String autoInitializeHistoryEnable = prefix + "filterset_auto_initialize_history_enable";
    public static final String autoInitializeCacheEnable = prefix + "filterset_auto_initialize_cache_enable";

    public static final String useExceptAuthority = prefix + "filterset_use_except_authority";

    public static final String useCancelServer = prefix + "filterset_use_cancel_server";
    public static final String cancelServerHost = prefix + "filterset_cancel_server_host";
    public static final String cancelServerPort = prefix + "filterset_cancel_server_port";

    /**
     * Has no "filterset_" part, for example "ars3_d_contents_update_time", so code that builds
     * keys from filterSetPrefix never produces it.
     */
    public static final String contentsUpdateTime = prefix + "d_contents_update_time";
}
