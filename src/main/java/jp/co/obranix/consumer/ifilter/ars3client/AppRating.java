package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.Context;

import app.device.CommonSettings;
import app.device.DeviceSettings;
import app.device.FilterSettings;
import app.device.SettingsStore;
import app.device.UrlConfig;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import app.sync.HttpClient;
import variant.BuildVariant;

public class AppRating {
    static { System.loadLibrary("arsjni"); }

    private Context context;
    private String message;
    private int status;

    public AppRating(Context context) {
        this.context = context;
        this.status = 2;
        this.message = "";
    }

    private native byte[] makeBodyJNI(String arid, String groupId, int categoryAppVersion, int categoryDbVersion, String header, String versionLabel, String serialId, int requestType, byte[] keyBytes, int keyOffset, int keyLength, int keyType);

    public String getMessage() {
        return this.message;
    }

    public boolean isStatusOk() {
        return this.status == 2;
    }

    public boolean requestRating(boolean resetVersions, boolean keepCategoryVersions) {
        int commonVersion;
        int categoryAppVersion;
        int categoryDbVersion;
        int requestFilterVersion;
        if (!AppUtil.isNetworkConnected(this.context)) {
            return false;
        }
        int filterVersion = SettingsStore.filterStore.getInt(FilterSettings.filterVersion);
        if (resetVersions) {
            commonVersion = 0;
            categoryAppVersion = 0;
            categoryDbVersion = 0;
            requestFilterVersion = 0;
        } else {
            commonVersion = SettingsStore.commonStore.getInt(CommonSettings.commonVersionKey);
            categoryAppVersion = SettingsStore.commonStore.getInt("CATEGORY_APP_VERSION");
            categoryDbVersion = SettingsStore.commonStore.getInt("CATEGORY_DB_VERSION");
            requestFilterVersion = filterVersion;
        }
        String header = String.format("app_category_filter_version_m:%d\r\ncommon_version_m:%d\r\n", requestFilterVersion, commonVersion);
        String url = String.format("http://%s:%d/%s/app_rating", SettingsStore.commonStore.getString("ARS_SERVER_HOST"), SettingsStore.commonStore.getInt("ARS_SERVER_PORT"), UrlConfig.versionName);
        byte[] body = makeBodyJNI(SettingsStore.commonStore.getString("ARID"), DeviceSettings.getGroupId(), categoryAppVersion, categoryDbVersion, header, UrlConfig.versionLabel, null, 1, Browser.arsCryption.getKeyBytes(), Browser.arsCryption.getKeyOffset(), Browser.arsCryption.getKeyLength(), Browser.arsCryption.getKeyType());
        HttpClient httpClient = new HttpClient(url);
        httpClient.post(body);
        byte[] response = httpClient.getResponse();
        if (response == null) {
            return false;
        }
        int headerLength = ArsHeader.HEADER_LENGTH;
        if (!AppUtil.bytesToIso88591String(response, 0, headerLength).equals(ArsHeader.HEADER)) {
            return false;
        }
        int seed = AppUtil.bytesToIntLittleEndian(response, headerLength, 4);
        int dataOffset = headerLength + 4;
        byte[] encrypted = AppUtil.copyBytes(response, dataOffset, response.length - dataOffset);
        byte[] decrypted = Browser.arsCryption.decrypt(1, encrypted, encrypted.length, seed);
        if (decrypted != null && decrypted.length != 0) {
            this.status = decrypted[0];
            if (decrypted[0] != 2) {
                return true;
            }
            if (!BuildVariant.isAdminBuild() || !keepCategoryVersions) {
                SettingsStore.commonStore.putInt("CATEGORY_APP_VERSION", AppUtil.bytesToIntLittleEndian(decrypted, 1, 4));
                SettingsStore.commonStore.putInt("CATEGORY_DB_VERSION", AppUtil.bytesToIntLittleEndian(decrypted, 5, 4));
            }
            String text = AppUtil.bytesToUtf8String(AppUtil.copyBytes(decrypted, 9, decrypted.length - 9));
            int cancelUrlOkCount = SettingsStore.filterStore.getInt(FilterSettings.countCancelUrlOk, 1);
            int cancelUrlNgCount = SettingsStore.filterStore.getInt(FilterSettings.countCancelUrlNg, 1);
            int cancelTimerCount = SettingsStore.filterStore.getInt(FilterSettings.countCancelTimer, 1);
            int invincibleTime = SettingsStore.filterStore.getInt(FilterSettings.invincibleTime, 0);
            int lineEnd = text.indexOf("\r\n");
            if (lineEnd >= 0) {
                this.message = text.substring(0, lineEnd);
                String options = text.substring(lineEnd + 2);
                if (options.length() > 0) {
                    ArsSettingsApplier.applyOptions(options);
                }
            }
            if (filterVersion > 0) {
                ArsSettingsApplier.showLimitPopups(cancelUrlOkCount, cancelUrlNgCount, cancelTimerCount, invincibleTime);
            }
            return true;
        }
        return false;
    }
}
