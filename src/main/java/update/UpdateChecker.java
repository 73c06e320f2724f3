package update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import app.device.AppState;
import app.device.UrlConfig;
import app.sync.HttpClient;
import jp.co.obranix.consumer.ifilter.http_client.DownloadUtil;

/**
 * Self-update: at most once a day asks the update server (UrlConfig.updateCheckUrl) for the
 * newest version; its reply is the version name on the first line and the APK's URL on the
 * second. A version other than this build's is downloaded, and its download id kept in
 * "update_download_id" for DownloadUtil, which calls install() when it has finished.
 */
public class UpdateChecker {
    private static final UpdateChecker instance = new UpdateChecker();

    public static UpdateChecker getInstance() {
        return instance;
    }

    public void checkUpdate(long now, boolean force) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
        if (!force && now - sp.getLong("update_check_time", 0) < 24 * 60 * 60 * 1000L) {
            return;
        }
        sp.edit().putLong("update_check_time", now).apply();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient client = new HttpClient(UrlConfig.updateCheckUrl);
                if (!client.get()) {
                    return;
                }
                String[] lines = new String(client.getResponse()).split("\n");
                if (lines.length < 2 || "4.93R12".equals(lines[0].trim())) {
                    return;
                }
                DownloadManager dm = (DownloadManager) AppState.appContext.getSystemService(Context.DOWNLOAD_SERVICE);
                long id = dm.enqueue(new DownloadManager.Request(Uri.parse(lines[1].trim()))
                        .setMimeType("application/vnd.android.package-archive"));
                sp.edit().putLong("update_download_id", id).apply();
            }
        }).start();
    }

    /**
     * Opens the package installer on the finished update download and forgets its id.
     */
    public void install() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
        Intent intent = DownloadUtil.createOpenFileIntent(AppState.appContext, sp.getLong("update_download_id", -1));
        sp.edit().remove("update_download_id").apply();
        if (intent != null) {
            AppState.appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
    }
}
