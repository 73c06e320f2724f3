package jp.co.obranix.consumer.ifilter.ars3client;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.device.AppState;
import app.device.FilterSettings;
import app.device.SettingsStore;
import app.device.UrlConfig;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import variant.BuildVariant;

public class BlockPageGenerator {
    static { System.loadLibrary("arsjni"); }

    private static BlockPageGenerator instance = null;
    private String blockPage = "";
    private String fatalBlockPage = "";

    private BlockPageGenerator() {
    }

    public static int parseBlockPageId(String url) {
        String prefix;
        if (url == null) {
            return -1;
        }
        if (url.startsWith("file:///android_asset/blockpage/")) {
            prefix = "file:///android_asset/blockpage/";
        } else {
            prefix = "file:///android_asset/blockpages/";
            if (!url.startsWith("file:///android_asset/blockpages/")) {
                prefix = "file:///android_asset/blockpagea/";
                if (!url.startsWith("file:///android_asset/blockpagea/")) {
                    prefix = null;
                }
            }
        }
        if (prefix == null) {
            return -1;
        }
        Matcher matcher = Pattern.compile(prefix + "([-\\d]+)").matcher(url);
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException unused) {
                return -1;
            }
        }
        return -1;
    }

    private String getCommentText(Context context) {
        String comment = SettingsStore.filterStore.getString(FilterSettings.blockComment);
        return (!BuildVariant.isBz() || comment.length() != 0) ? comment : context.getResources().getString(R.string.urlblock_default_comment_bz);
    }

    public static String toAssetUrl(String url, int id) {
        if (url == null) {
            return null;
        }
        if (url.startsWith("http:")) {
            return url.replaceFirst("http://", "file:///android_asset/blockpage/" + id + "/");
        }
        if (url.startsWith("https:")) {
            return url.replaceFirst("https://", "file:///android_asset/blockpages/" + id + "/");
        }
        return url.replaceFirst("about:", "file:///android_asset/blockpagea/" + id + "/");
    }

    public static String getAppName() {
        return AppUtil.getStringResource(R.string.application_name);
    }

    public static String getAuthTitle() {
        return AppUtil.getStringResource(R.string.block_page_title_prefix_in_auth) + getAppName();
    }

    public static String getRequestTitle() {
        return AppUtil.getStringResource(R.string.block_page_title_prefix_in_request) + getAppName();
    }

    public static String fromAssetUrl(String url) {
        if (url == null) {
            return url;
        }
        if (url.startsWith("file:///android_asset/blockpage/")) {
            return url.replaceFirst("file:///android_asset/blockpage/[-\\d]+/", "http://");
        }
        if (url.startsWith("file:///android_asset/blockpages/")) {
            return url.replaceFirst("file:///android_asset/blockpages/[-\\d]+/", "https://");
        }
        return url.startsWith("file:///android_asset/blockpagea/") ? url.replaceFirst("file:///android_asset/blockpagea/[-\\d]+/", "about:") : url;
    }

    public static synchronized BlockPageGenerator getInstance() {
        if (instance == null) {
            instance = new BlockPageGenerator();
        }
        return instance;
    }

    public static boolean isBlockPageUrl(String url) {
        return url != null && (url.startsWith("file:///android_asset/blockpage/") || url.startsWith("file:///android_asset/blockpages/") || url.startsWith("file:///android_asset/blockpagea/"));
    }

    private native String getBlockPageJNI(String arid, String mode, String template, String url, String appName, String comment, int reasonCode, String detail, String extra, int blockState, int blockType, String cancelRequestUrl, int flags, String linkUrl);

    private String readAsset(String name) {
        StringBuilder sb = new StringBuilder(4096);
        BufferedReader bufferedReader = null;
        try {
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(AppState.appContext.getAssets().open(name)));
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line.replace("\t", ""));
                }
            } finally {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public String getBlockPageHtml(Context context, String url, int reasonCode, String detail, int bzMode, String extra) {
        int cancelFlag = 1;
        if (url == null || url.length() < 1) {
            url = "about:blank";
        }
        if (BuildVariant.isBz() && reasonCode == ArsResultCodes.ERROR_CODE) {
            return this.fatalBlockPage;
        }
        String commentText = getCommentText(context);
        int flags = 0;
        int blockOff = !BlockReasonTable.isDeviceLock(reasonCode) ? SettingsStore.filterStore.getInt(FilterSettings.blockOff) : 0;
        String linkUrl = "";
        if (((UiModeManager) AppState.appContext.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
            if (AppUtil.isJcomLinkageType()) {
                linkUrl = UrlConfig.areaSelectUrl;
            } else if (BuildVariant.isAdminBuild()) {
                linkUrl = "sbm-anshin:admin";
            } else {
                linkUrl = UrlConfig.naviUrl;
            }
        }
        int blockType = SettingsStore.filterStore.getInt(FilterSettings.blockType);
        if (BuildVariant.isBz()) {
            if (bzMode == 0) {
                flags = 2;
            } else if (bzMode == 1) {
                flags = 4;
            }
        } else {
            if (BuildVariant.isAdminBuild() && AppUtil.getRegistrationType() != 1) {
                blockType = 1;
                cancelFlag = 0;
            } else {
                if (SettingsStore.filterStore.getInt(FilterSettings.blockCancel) <= 0) {
                    cancelFlag = 0;
                }
                flags = blockOff;
            }
            if (flags > 0) {
                flags = cancelFlag | 2;
            } else {
                flags = cancelFlag;
            }
            if (AppUtil.isJcomLinkageType()) {
                flags |= 8;
            }
        }
        return getBlockPageJNI(SettingsStore.commonStore.getString("ARID"), "0", this.blockPage, url, getAppName(), commentText, reasonCode, BuildVariant.isBz() ? detail : "", extra, SettingsStore.filterStore.getInt(FilterSettings.blockState), blockType, SettingsStore.commonStore.getString("BLOCK_CANCEL_REQUEST_URL"), flags, linkUrl);
    }

    public synchronized void loadPages() {
        if (this.blockPage.length() < 1) {
            this.blockPage = readAsset("blockpage.html");
        }
        if (BuildVariant.isBz() && this.fatalBlockPage.length() < 1) {
            this.fatalBlockPage = readAsset("blockpage_fatal.html");
        }
    }
}
