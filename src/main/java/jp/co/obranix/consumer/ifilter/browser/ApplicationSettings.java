/*
 * Defines the string keys under which the application's settings are read and written, one public
 * constant per key, with no state or methods. Because each value is a compile-time constant, Java
 * copies its text into every class that uses it, so a changed value reaches those classes only
 * once they are recompiled. The value, not the constant name, is the key actually used: changing a
 * value means any setting already saved under the old text is no longer found through that
 * constant.
 */
package jp.co.obranix.consumer.ifilter.browser;

/**
 * 設定キー定義クラス
 *
 */
public class ApplicationSettings {

    /**
     * ライセンスView利用有無
     */
    public static final String PREF_LICENSE_VIEW = "license_view";

    /**
     * サポート情報送信
     */
    public static final String PREF_SUPPORT_SEND = "support_send";

    /**
     * Values must stay unique, since two constants with the same text would read and write the
     * same entry; "devicename" and "devicename_updated" below are distinct keys.
     */
    public static final String PREF_DEVICENAME = "devicename";

    public static final String PREF_DEVICENAME_UPDATED = "devicename_updated";

    /**
     * "version_code" is a different key from "application_version" under PREF_APP_VERSION, so the
     * two are stored independently.
     */
    public static final String PREF_VERSION_CODE = "version_code";

    /**
     * プライバシーポリシー同意
     */
    public static final String PREF_AGREEMENT = "agreement";
    public static final String PREF_PRIVACY_POLICY = "privacy_policy";
    public static final String PREF_TRANSACTION_LAW = "transaction_law";
    public static final String PREF_RULES_AGREE = "rules_agree";

    public static final String PREF_PURCHASING_ITEM = "purchasing_item";
    
    public static final String PREF_ERROR_REPORT_SEND_TIME = "error_report_send_time";

    public static final String PREF_REG_MGR = "reg_mgr";
    public static final String PREF_GROUP_NAME = "group_name";
    public static final String PREF_SERIAL_ID = "serial_id";
    public static final String PREF_NOW_AUTH_EXEC = "now_auth_exec";

    public static final String PREF_D_CONTENTS_TOKEN_TIME = "d_contents_token_time";
    /**
     * The constant name omits the "auth_" that the value carries; lookups go by the value
     * "auth_expire_time".
     */
    public static final String PREF_EXPIRE_TIME = "auth_expire_time";

    public static final String PREF_NOW_RATING_EXEC = "now_rating_exec";

    public static final String PREF_DONE_FIRST_SETTINGS = "done_first_settings";

    public static final String PREF_APP_DB_FLAG = "app_db_flag";
    public static final String PREF_APP_DB_STATUS = "app_db_status";
    public static final String PREF_APP_CANCEL_REQUEST_TIME = "app_cancel_request_time";
    public static final String PREF_APP_SETTING_LIST = "app_setting_list";
    /**
     * Stored under "application_version", which differs from the constant name; renaming the
     * constant is harmless, changing this text is not.
     */
    public static final String PREF_APP_VERSION = "application_version";

    /**
     * ログの送信に失敗した回数
     */
    public static final String PREF_SEND_LOGS_FAILED_COUNT = "send_logs_failed_count";

    /**
     * 緊急連絡画面を開いたtime
     */
    public static final String PREF_EMERGENCY_CALL_TIME = "emergency_call_time";

    public static final String PREF_BLOCK_OFF_TIME = "block_off_time";

    /**
     * ブラウザアプリ変更確認用
     */
    public static final String PREF_DEFAULT_BROWSER = "default_browser";

    public static final String PREF_SCREEN_MAIN = "screen_main";

    public static final String PREF_NUM_TABS = "num_tabs";
    public static final String PREF_CURRENT_TAB = "current_tab";
    /**
     * Unlike the other values, this one ends in an underscore, so text appended to it forms the
     * full key directly, for example PREF_BROWSER_STATE_PREFIX + "0" gives "browser_state_0".
     */
    public static final String PREF_BROWSER_STATE_PREFIX = "browser_state_";

    public static final String PREF_CHECK_OFFICE = "check_office";

    public static final String PREF_TIME_REMAIN = "time_remain";
    public static final String PREF_LOCATION_SHIFT_TIME = "loc_shift_time";
    public static final String PREF_ACCOUNT_DELETE = "account_delete";
    /**
     * These three values end in "2" while their constant names do not, so a key text built from
     * the name would not match; lookups must use the constant.
     */
    public static final String PREF_ACTIVATE_COUNT = "activate_count2";
    public static final String PREF_ACTIVATE_LAST_TRY_TIME = "activate_last_try_time2";
    public static final String PREF_ACTIVATE_NEXT_TIME = "activate_next_time2";

    /**
     * manual updated flag for app list.
     */
    public static final String PREF_APPLIST_MANUAL_UPDATE = "applist_manual_update";
    public static final String PREF_PERMISSION_CHECK = "permission_check";
    public static final String PREF_PERMISSION_LIST = "permission_list";

    public static final String PREF_PROVISIONED = "provisioned";

    public static final String PREF_GRANTED_LOCATION = "granted_location";

    public static final String PREF_DEVICE_ADMIN_STATE = "device_admin_state";

    /**
     * dummy key for category title.
     */
    public static final String PREF_CATEGORY_PERMISSION = "category_permission";
    /**
     * Like PREF_CATEGORY_PERMISSION, these values share the "category_" prefix, which no other
     * value in this class uses, so they cannot collide with a data key.
     */
    public static final String PREF_CATEGORY_APP_INFO = "category_app_info";
    public static final String PREF_CATEGORY_MONITORING = "category_monitoring";
    public static final String PREF_CATEGORY_ETC = "category_etc";

    /**
     * デバイス名の初期値
     */
    public static final String PREF_DEVICE_NAME_HINT = "device_name_hint";

    /**
     * 制限付き設定にするとき、ユーザーの認証に失敗した回数
     */
    public static final String PREF_NUM_FAILED_AUTH_FOR_LIMITED_SETTINGS =
            "num_failed_auth_for_limited_settings";

    /**
     * 制限付き設定にするとき、ユーザーの認証をしたときの日時
     */
    public static final String PREF_LAST_DATETIME_TO_AUTH_FOR_LIMITED_SETTINGS =
            "last_datetime_to_auth_for_limited_settings";

    public static final String PREF_MONITORING_TEL = "monitoring_tel";
    public static final String PREF_MONITORING_WEB = "monitoring_web";
    public static final String PREF_MONITORING_LOCATION = "monitoring_location";
    public static final String PREF_MONITORING_UPDATED = "monitoring_updated";

    public static final String PREF_MONITORING_BATTERY_OPTIMIZATIONS = "monitoring_battery_optimizations";

    /**
     * 使用時間計測
     */
    public static final String PREF_USE_TIME = "use_time";

    public static final String PREF_SYSTEM_ALERT_STATE = "system_alert_state";

    public static final String PREF_AUTO_ACTIVATE_STATE = "auto_activate_state";

    public static final String PREF_SEND_APP_LIST = "send_app_list";

    /**
     * 使用状況へのアクセスの設定ON/OFF
     */
    public static final String PREF_USAGE_STATS_AGREEMENT = "usage_stats_agreement";
    public static final String PREF_USAGE_STATS_STATE = "usage_stats_state";

    public static final String PREF_UPDATE_NOTIFICATION = "update_notification";

}
