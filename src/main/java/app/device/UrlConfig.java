/*
 * Builds the endpoint URLs, content URIs and storage keys the app uses when this class is first
 * loaded, choosing each by the BuildVariant edition checks. Loading runs the field initializers
 * from top to bottom and then creates INSTANCE. The constructor of INSTANCE sets the scheme,
 * hosts, path pieces and the first host-based URLs, calls initUrls() for the URLs built on
 * secHost, and then fills in the remaining ones. Callers read the static fields directly, and a
 * field that no branch matching the build assigns stays null.
 */
package app.device;

import android.net.Uri;

import jp.co.obranix.consumer.ifilter.util.AppUtil;

import variant.BuildVariant;

public class UrlConfig {

    /**
     * There are seven labels, each padded to exactly five characters, so "DENY " and "AUTO " end
     * in a space.
     */
    public static final CharSequence[] statusLabels = {"DENY ", "TIMER", "ALLOW", "AUTO ", "BLACK", "NSYNC", "UNDEF"};
    public static final String versionLabel = BuildVariant.isBusinessEdition() ? "ARS/SOHO" : "ARS/3.0";
    public static final String versionName = BuildVariant.isBusinessEdition() ? "soho" : "ars3";
    /**
     * This is built from versionName, which is declared just above and so is already set when this
     * line runs: "soho_status" in the business edition and "ars3_status" otherwise.
     */
    public static final String statusKey = versionName + "_status";
    public static final String userAgentSuffix = BuildVariant.isCarrierEdition() ? " i-filter/sbm-safety" : " i-filter/android";
    /**
     * Unlike the keys above, this field is not final and can be reassigned at run time; the
     * business edition uses "expire_serial" and every other build uses "license_update".
     */
    public static String expireSerialKey = BuildVariant.isBusinessEdition() ? "expire_serial" : "license_update";
    public static String licenseUpdateBeforeKey = "license_update_before";
    public static String agreementMbaKey = "sbm-anshin:agreement-mba";
    public static String agreementTosKey = "sbm-anshin:agreement-tos";
    /**
     * This field and every field below it without an initializer stay null until the constructor
     * of INSTANCE writes them.
     */
    public static String scheme;
    public static String variantPrefix;
    public static String siteUrl;
    public static String loginUrl;
    public static String naviUrl;
    /** The D-contents login page, which the title bar's contents button posts the login data to. */
    public static String dContentsLoginUrl;
    public static String secNaviUrl;
    public static String areaSelectUrl;
    public static String baseUrl;
    public static Uri bookmarksUri;
    public static Uri searchesUri;
    public static String sendAppInfoCategorizeUrl;
    public static String secSendAppInfoCategorizeUrl;
    public static String sendHistoryInfoUrl;
    public static String secSendLocationSettingUrl;
    public static String errorReportUrl;
    public static String supportInfoUrl;
    public static String updateCheckUrl;
    public static String cancelAppRequestUrl;
    public static String secCancelAppRequestUrl;
    public static String sendClientVersionUrl;
    public static String secSendClientVersionUrl;
    public static String signupUrl;
    public static String secSignupUrl;
    public static String androidSettingOkUrl;
    public static String secAndroidSettingOkUrl;
    public static String purchasingUrl;
    public static String licenseUpdateDoneUrl;
    public static String licenseUpdateDoneCarrierUrl;
    public static String delAccountAgreementUrl;
    public static String secDelAccountAgreementUrl;
    public static String setupUrl;
    public static String secSetupUrl;
    public static String appSettingUrl;
    public static String secAppSettingUrl;
    public static String setupOkUrl;
    public static String secSetupOkUrl;
    public static String licenseUpdateApiUrl;
    public static String licenseInvalidUrl;
    public static String secHostPrefix;
    public static String purchaseErrorUrl;
    public static String setupUrlPrefix;
    public static String appSiteUrl;
    public static String host;
    public static String secHost;
    public static String mngHost;
    public static String registerHost;
    public static String resetPasswordUrl;
    public static String customFlowUrl;
    public static String signupOkUrl;
    private static String appName;
    private static String appPathPrefix;
    // 生成時のコンストラクタで各URLを組み立てる
    private static UrlConfig INSTANCE = new UrlConfig();

    UrlConfig() {

        scheme = "https://";
        variantPrefix = "";
        // MB is tested before shop, so a build that passes both checks gets "MB ", and a build
        // that passes neither keeps the empty string.
        if (BuildVariant.isMbEdition()) {
            variantPrefix = "MB ";
        } else if (BuildVariant.isShopEdition()) {
            variantPrefix = "SHOP ";
        }
        secHost = "members.example/";
        host = "portal.example/";
        registerHost = "signup.example/";
        // Only the consumer edition sets secHostPrefix here; in other builds it keeps its previous
        // value, which is null the first time this runs. The partner URLs built later read this
        // field.
        if (BuildVariant.isConsumerEdition()) {
            secHostPrefix = "";
        }
        appPathPrefix = "ifilter/smph_biz";
        appName = "smph_biz";
        // Only the business edition sets mngHost.
        if (BuildVariant.isBusinessEdition()) {
            mngHost = "console.example/";
        }

        siteUrl = scheme + host;
        if (BuildVariant.isBusinessEdition()) {
            loginUrl = scheme + host + appName + "/login";
        } else {
            loginUrl = scheme + host + appName + "login";
        }
        naviUrl = scheme + host + "smph/android/navi/";
        dContentsLoginUrl = scheme + host + "d_contents/login";

        // This call must come after scheme, secHost, secHostPrefix and appPathPrefix are assigned
        // above, because initUrls() builds its URLs from their current values.
        initUrls();
        // Any build that passes neither the consumer check nor the business check falls through to
        // the last branch.
        if (BuildVariant.isConsumerEdition()) {
            bookmarksUri = Uri.parse("content://jp.co.obranix.consumer.ifilter.browser.browserprovider/bookmarks");
            searchesUri = Uri.parse("content://jp.co.obranix.consumer.ifilter.browser.browserprovider/searches");
        } else if (BuildVariant.isBusinessEdition()) {
            bookmarksUri = Uri.parse("content://jp.co.obranix.business.ifilter.browser.browserprovider/bookmarks");
            searchesUri = Uri.parse("content://jp.co.obranix.business.ifilter.browser.browserprovider/searches");
        } else {
            bookmarksUri = Uri.parse("content://jp.softbank.mb.parentalcontrols.browserprovider/bookmarks");
            searchesUri = Uri.parse("content://jp.softbank.mb.parentalcontrols.browserprovider/searches");
        }

        // Consumer is tested first, so it wins if a build passes both checks; a build passing
        // neither leaves sendAppInfoCategorizeUrl and sendHistoryInfoUrl null.
        if (BuildVariant.isConsumerEdition()) {
            sendAppInfoCategorizeUrl = AppUtil.concatStrings(scheme, host, appName, "setting_receive/send_appinfo_categorize");
            sendHistoryInfoUrl = AppUtil.concatStrings(scheme, host, appName, "setting_receive/send_location_setting");
        } else if (BuildVariant.isCarrierEdition()) {
            sendAppInfoCategorizeUrl = AppUtil.concatStrings(scheme, host, appName, "setting_receive/send_appinfo");
            sendHistoryInfoUrl = AppUtil.concatStrings(scheme, host, appName, "setting_receive/send_historyinfo");
        }
        // Every edition gets these support endpoints, built from host alone.
        errorReportUrl = AppUtil.concatStrings(scheme, host, "support/android/error_report_post.php");
        supportInfoUrl = AppUtil.concatStrings(scheme, host, "support/android/support_info_post.php");
        updateCheckUrl = AppUtil.concatStrings(scheme, host, "support/android/version.txt");
        if (BuildVariant.isConsumerEdition() || BuildVariant.isCarrierEdition()) {
            cancelAppRequestUrl = AppUtil.concatStrings(scheme, host, appName, "cancel_app/request");
        }
        // appSiteUrl has no scheme. The business edition passes host, "smph_biz" and "/", while
        // carrier passes the same pieces without the trailing "/".
        if (BuildVariant.isBusinessEdition()) {
            appSiteUrl = AppUtil.concatStrings(host, appName, "/");
        } else if (BuildVariant.isCarrierEdition()) {
            appSiteUrl = AppUtil.concatStrings(host, appName);
        }
        if (BuildVariant.isConsumerEdition() || BuildVariant.isCarrierEdition()) {
            sendClientVersionUrl = AppUtil.concatStrings(scheme, host, appName, "setting_receive/send_client_version");

            // The partner check is nested inside the consumer-or-carrier check, so a partner build
            // outside those editions sets none of these sec URLs and leaves areaSelectUrl unset.
            if (BuildVariant.isPartnerEdition()) {
                secSendAppInfoCategorizeUrl = AppUtil.concatStrings(scheme, secHostPrefix, "android/setting_receive/send_appinfo_categorize");
                secSendLocationSettingUrl = AppUtil.concatStrings(scheme, secHostPrefix, "android/setting_receive/send_location_setting");
                secCancelAppRequestUrl = AppUtil.concatStrings(scheme, secHostPrefix, "android/cancel_app/request");
                secSendClientVersionUrl = AppUtil.concatStrings(scheme, secHostPrefix, "android/setting_receive/send_client_version");
                secNaviUrl = AppUtil.concatStrings(scheme, secHostPrefix, "android/navi/");
                areaSelectUrl = "https://partner.example/areaSelect?act=contentsRedirect&service=app";
            }
        }
    }

    /**
     * Rebuilds the URLs based on scheme and secHost from the current static values, so calling it
     * again after changing secHost refreshes them. The host-based URLs set in the constructor are
     * not rebuilt, and fields set only by a branch that no longer matches keep their old values. A
     * call from outside first makes the JVM finish initializing the class, so the constructor's
     * values are already in place.
     */
    public static void initUrls() {

        baseUrl = scheme + secHost;

        // This is empty for the business and carrier editions and "ifilter/" for every other
        // build; wherever it is used below, it sits right after secHost.
        String customerToolDir = "";
        if (!BuildVariant.isBusinessEdition() && !BuildVariant.isCarrierEdition()) {
            customerToolDir = "ifilter/";
        }

        if (BuildVariant.isBusinessEdition()) {
            // The pieces passed are, in order, scheme, secHost, the empty customerToolDir,
            // "ifilter/smph_biz" and "/register/signup.php". The next four lines pass the same
            // pieces plus one query string each.
            signupUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "/register/signup.php");
            androidSettingOkUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "/register/signup.php", "?androidsettingok=1");
            purchasingUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "/register/signup.php", "?purchasing");
            licenseUpdateDoneUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "/register/signup.php", "?license_update_done");
            licenseUpdateDoneCarrierUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "/register/signup.php", "?license_update_done_carrier");
            setupUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "/register/setup.php");
            setupOkUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "/register/setup.php", "?setupok=1");

            licenseUpdateApiUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "/api/license_update.php");
            // This appends to setupUrl, so it must stay after setupUrl is assigned. If setupUrl is
            // S, this gives S + "?invalid_license", and the next line gives S + "?".
            licenseInvalidUrl = setupUrl + "?invalid_license";
            setupUrlPrefix = setupUrl + "?";
        } else if (BuildVariant.isConsumerEdition()) {
            androidSettingOkUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "register/signup.php", "?androidsettingok=1");
            purchaseErrorUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "register/signup.php", "?purchase_error");
            appSettingUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "setting/appsetting.php");
            licenseInvalidUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "register/signup.php");
            delAccountAgreementUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "register/signup.php", "?del_account_agreement");

            // The partner URLs use secHostPrefix and "sec/" in place of secHost and
            // customerToolDir.
            if (BuildVariant.isPartnerEdition()) {
                secSignupUrl = AppUtil.concatStrings(scheme, secHostPrefix, "sec/", appPathPrefix, "register/signup.php");
                secAndroidSettingOkUrl = AppUtil.concatStrings(scheme, secHostPrefix, "sec/", appPathPrefix, "register/signup.php", "?androidsettingok=1");
                secSetupOkUrl = AppUtil.concatStrings(scheme, secHostPrefix, "sec/", appPathPrefix, "register/setup.php", "?setupok=1");
                secAppSettingUrl = AppUtil.concatStrings(scheme, secHostPrefix, "sec/", appPathPrefix, "setting/appsetting.php");
                secSetupUrl = AppUtil.concatStrings(scheme, secHostPrefix, "sec/", appPathPrefix, "register/setup.php?");
                secDelAccountAgreementUrl = AppUtil.concatStrings(scheme, secHostPrefix, "sec/", appPathPrefix, "register/signup.php", "?del_account_agreement");
            }
        } else if (BuildVariant.isCarrierEdition()) {
            // In the carrier edition the settings-OK query is "?settingok=1", whereas the other
            // editions use "?androidsettingok=1".
            androidSettingOkUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "register/signup.php", "?settingok=1");
            setupUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "register/setup.php");
            resetPasswordUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "support/resetpassword.php?from=android_settings_gate");
            customFlowUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "custom/customnewflow.php?act=7");
            signupOkUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "register/signup.php?signupok=1");
        }
        // This block runs after the edition chain above, so for any build passing this check its
        // values replace earlier ones for the same fields. It also supplies signupUrl,
        // purchasingUrl and the other fields that the carrier branch does not set.
        if (BuildVariant.isConsumerEdition() || BuildVariant.isCarrierEdition()) {
            signupUrl = AppUtil.concatStrings(scheme, secHost, appPathPrefix, "/register/signup.php");
            purchasingUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "register/signup.php", "?purchasing");
            licenseUpdateDoneUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "register/signup.php", "?license_update_done");
            licenseUpdateDoneCarrierUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "register/signup.php", "?license_update_done_carrier");
            setupOkUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "register/setup.php", "?setupok=1");
            licenseUpdateApiUrl = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "api/license_update.php");
            // Unlike the business setupUrlPrefix, this one points at signup.php rather than
            // setup.php, but it still ends in "?".
            setupUrlPrefix = AppUtil.concatStrings(scheme, secHost, customerToolDir, appPathPrefix, "register/signup.php?");
        }
    }

}
