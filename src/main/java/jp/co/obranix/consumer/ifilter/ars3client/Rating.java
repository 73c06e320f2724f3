package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import app.device.AppState;
import app.device.SettingsStore;
import app.device.UrlConfig;
import app.sync.HttpClient;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

/**
 * URL rating and settings sync with the ARS server: POST /<v>/rating, framed like /app_rating.
 * The plaintext is status (2 = rated), int32 LE validity (the server's update version), int32 LE
 * rating (reason code), then "categories\r\noptions" in UTF-8; the options are applied as server
 * settings. Without a RatingParams only the settings are synced.
 */
public class Rating extends ArsSettingsApplier {
    private int validity;
    private int rating;
    private String categories = "-1";
    private boolean pending;

    /**
     * Posts "key:value" lines to /<v>/<path> in a request body like /auth's and returns the
     * decrypted reply, or null when there is no reply, the header is wrong or nothing decrypts.
     */
    static byte[] post(String path, String lines) {
        if (!AppUtil.isNetworkConnected(AppState.appContext)) {
            return null;
        }
        String url = String.format("http://%s:%d/%s/%s", SettingsStore.commonStore.getString("ARS_SERVER_HOST"), SettingsStore.commonStore.getInt("ARS_SERVER_PORT"), UrlConfig.versionName, path);
        int encodeType = SettingsStore.commonStore.getInt("ENCODE_TYPE");
        HttpClient httpClient = new HttpClient(url);
        httpClient.post(Auth.makeBodyJNI(SettingsStore.commonStore.getString("ARID"), SettingsStore.commonStore.getString("HDID"), lines, UrlConfig.versionLabel, null, encodeType, Browser.arsCryption.getKeyBytes(), Browser.arsCryption.getKeyOffset(), Browser.arsCryption.getKeyLength(), Browser.arsCryption.getKeyType()));
        byte[] response = httpClient.getResponse();
        int dataOffset = ArsHeader.HEADER_LENGTH + 4;
        if (response == null || response.length < dataOffset || !AppUtil.bytesToIso88591String(response, 0, ArsHeader.HEADER_LENGTH).equals(ArsHeader.HEADER)) {
            return null;
        }
        int seed = AppUtil.bytesToIntLittleEndian(response, ArsHeader.HEADER_LENGTH, 4);
        byte[] encrypted = AppUtil.copyBytes(response, dataOffset, response.length - dataOffset);
        byte[] decrypted = Browser.arsCryption.decrypt(encodeType, encrypted, encrypted.length, seed);
        return decrypted == null || decrypted.length == 0 ? null : decrypted;
    }

    public boolean requestRating(RatingParams item, String otherParams) {
        String lines = otherParams;
        if (item != null) {
            lines = String.format("url:%s\r\nreferer:%s\r\ndata_status:%s\r\nstatus_code:%d\r\n", stripFragment(item.url), item.referer, item.dataStatus, item.statusCode) + lines;
        }
        byte[] decrypted = post("rating", lines);
        if (decrypted == null || decrypted.length < 9 || decrypted[0] != 2) {
            return false;
        }
        validity = AppUtil.bytesToIntLittleEndian(decrypted, 1, 4);
        rating = AppUtil.bytesToIntLittleEndian(decrypted, 5, 4);
        String text = AppUtil.bytesToUtf8String(AppUtil.copyBytes(decrypted, 9, decrypted.length - 9));
        int lineEnd = text.indexOf("\r\n");
        categories = lineEnd >= 0 ? text.substring(0, lineEnd) : text;
        if (lineEnd >= 0 && lineEnd + 2 < text.length()) {
            applyOptions(text.substring(lineEnd + 2));
        }
        SettingsStore.commonStore.commit();
        SettingsStore.filterStore.commit();
        SettingsStore.bookmark.commit();
        SettingsStore.exceptStore.commit();
        if (item != null) {
            // The policy has the last word: a running cancel timer or the usage limit replace the
            // server's reason code.
            Object[] blocked = AccessPolicy.checkBlocked(rating);
            pending = (Boolean) blocked[0];
            rating = AppUtil.stringToInt((String) blocked[1]);
        }
        return true;
    }

    public int getValidity() {
        return validity;
    }

    public int getRating() {
        return rating;
    }

    public String getCategories() {
        return categories;
    }

    /** True when the rated URL must be blocked. */
    public boolean isPending() {
        return pending;
    }

    /**
     * Drops the block-off records ("blockOff" prefs): all of them, or only those whose 3-minute
     * window has passed.
     */
    public void updateRating(boolean all) {
        if (all) {
            clearBlockOffPrefs();
            return;
        }
        SharedPreferences prefs = AppState.appContext.getSharedPreferences("blockOff", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if ((Long) entry.getValue() + 180000L < ServerClock.getCurrentTime()) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }
}
