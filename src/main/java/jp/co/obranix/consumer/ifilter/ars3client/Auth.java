package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import app.device.AppState;
import app.device.SettingsStore;
import app.device.UrlConfig;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.browser.SplashBrowsableActivity;
import jp.co.obranix.consumer.ifilter.http_client.AutoActivate;
import jp.co.obranix.consumer.ifilter.service.NWJobService;
import jp.co.obranix.consumer.ifilter.service.ResidentService;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import provision.ProvisionState;
import app.sync.ClientVersionSender;
import app.sync.HttpClient;
import trial.TrialManager;
import variant.BuildVariant;

public class Auth extends ArsSettingsApplier {
    static { System.loadLibrary("arsjni"); }

    private boolean authorized;
    private Context context;
    private int status;

    public Auth(Context context) {
        this.context = context;
        BuildVariant.isBz();
        this.status = -1;
        this.authorized = false;
    }

    private boolean parseAuthResponse(byte[] response) {
        byte[] body;
        int index = 0;
        if (response == null) {
            this.status = -2;
            return false;
        }
        int headerLength = ArsHeader.HEADER_LENGTH;
        if (!AppUtil.bytesToIso88591String(response, 0, headerLength).equals(ArsHeader.HEADER)) {
            this.status = -3;
            return false;
        }
        int seed = AppUtil.bytesToIntLittleEndian(response, headerLength, 4);
        int dataOffset = headerLength + 4;
        int encodeType = SettingsStore.commonStore.getInt("ENCODE_TYPE");
        byte[] encrypted = AppUtil.copyBytes(response, dataOffset, response.length - dataOffset);
        byte[] decrypted = Browser.arsCryption.decrypt(encodeType, encrypted, encrypted.length, seed);
        if (decrypted != null && decrypted.length != 0) {
            ByteBuffer buffer = ByteBuffer.wrap(decrypted);
            int authStatus = buffer.get();
            this.status = authStatus;
            SettingsStore.commonStore.putInt("AUTH_STATUS", authStatus);
            byte[] expireBytes = new byte[8];
            for (int i = 0; i < 8; i++) {
                expireBytes[i] = buffer.get();
            }
            SettingsStore.commonStore.putString("AUTH_EXPIRE_TIME", AppUtil.bytesToUtf8String(expireBytes));
            buffer.get();
            body = new byte[buffer.limit()];
            while (buffer.hasRemaining()) {
                body[index] = buffer.get();
                index++;
            }
            String bodyText = AppUtil.bytesToUtf8String(body);
            String statusKey = UrlConfig.statusKey;
            int indexOf = bodyText.indexOf(statusKey);
            if (indexOf != -1) {
                byte[] passwordBytes = AppUtil.copyBytes(body, indexOf + statusKey.length() + 1, 7);
                String passwordStatus = AppUtil.bytesToUtf8String(Browser.arsCryption.decrypt(0, passwordBytes, passwordBytes.length, seed));
                if (AppState.offlineMode) {
                    Log.d("auth", "password_status:" + passwordStatus);
                }
                if (passwordStatus.equals("success")) {
                    this.authorized = true;
                }
            }
            if (BuildVariant.isBz()) {
                SettingsStore.commonStore.putLong("AUTH_LAST_UPDATE", ServerClock.getCurrentTime());
            } else {
                AppState.lastSyncTime = System.currentTimeMillis();
            }
            SettingsStore.commonStore.commit();
            return true;
        }
        this.status = -4;
        return false;
    }

    public final boolean authenticate(ArrayList list) {
        boolean wasAuthenticated;
        int previousStatus = -1;
        boolean licensed = false;
        if (!AppUtil.isNetworkConnected(this.context)) {
            return false;
        }
        String arid = SettingsStore.commonStore.getString("ARID");
        if (arid.length() == 0) {
            SettingsStore.commonStore.putInt("AUTH_STATUS", 0);
            return false;
        }
        if (BuildVariant.isSubDevice()) {
            if (BuildVariant.hasSyncCheck() && !ClientVersionSender.sendClientVersion(this.context)) {
                return false;
            }
        } else if (BuildVariant.isBz() && !ClientVersionSender.sendClientVersion(AppState.appContext)) {
            return false;
        }
        if (BuildVariant.isSubDevice() || BuildVariant.isAdminBuild()) {
            wasAuthenticated = AppUtil.isAuthenticated();
        } else {
            if (BuildVariant.isBz()) {
                previousStatus = SettingsStore.commonStore.getInt("AUTH_STATUS");
            }
            wasAuthenticated = false;
        }
        StringBuilder builder = new StringBuilder(32);
        if (list != null) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                builder.append((String) it.next());
                builder.append("\r\n");
            }
        }
        if (BuildVariant.isSubDevice()) {
            String subHdid = SettingsStore.commonStore.getString("SUB_HDID");
            if (subHdid.length() > 0) {
                builder.append("sub_hdid:");
                builder.append(subHdid);
                builder.append("\r\n");
            }
        }
        String url = String.format("http://%s:%d/%s/auth", SettingsStore.commonStore.getString("ARS_SERVER_HOST"), Integer.valueOf(SettingsStore.commonStore.getInt("ARS_SERVER_PORT")), UrlConfig.versionName);
        String hdid = SettingsStore.commonStore.getString("HDID");
        String extraHeaders = builder.toString();
        String versionLabel = UrlConfig.versionLabel;
        String serialId = BuildVariant.isBz() ? SettingsStore.commonStore.getString("SERIALID") : null;
        int encodeType = SettingsStore.commonStore.getInt("ENCODE_TYPE");
        byte[] keyBytes = Browser.arsCryption.getKeyBytes();
        int keyOffset = Browser.arsCryption.getKeyOffset();
        int keyLength = Browser.arsCryption.getKeyLength();
        int keyType = Browser.arsCryption.getKeyType();
        HttpClient httpClient = new HttpClient(url);
        httpClient.post(makeBodyJNI(arid, hdid, extraHeaders, versionLabel, serialId, encodeType, keyBytes, keyOffset, keyLength, keyType));
        boolean parsed = parseAuthResponse(httpClient.getResponse());
        if (!parsed) {
            if (!BuildVariant.isAdminBuild()) {
                return false;
            }
        } else if (BuildVariant.isAdminBuild() && this.status == 2) {
            licensed = true;
        }
        if (BuildVariant.isSubDevice()) {
            if (this.status == 2) {
                if (!wasAuthenticated) {
                    if (!PreferenceManager.getDefaultSharedPreferences(this.context).contains("done_first_settings")) {
                        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putBoolean("done_first_settings", false).apply();
                    }
                    Intent intent = new Intent(this.context, (Class<?>) BrowserActivity.class);
                    intent.setAction("ACRION_INTENT_ACTIVATE");
                    intent.setFlags(268435456);
                    this.context.startActivity(intent);
                    if (!AppWatcher.getInstance().updateBlockState(true)) {
                        NWJobService.scheduleJob(this.context, 1, -1L);
                    }
                    ProvisionState.setProvisioned(this.context, true);
                }
                ResidentService.startResidentService(this.context, 0);
            } else if (wasAuthenticated) {
                ResidentService.startResidentService(this.context, 2);
                ProvisionState.setProvisioned(this.context, false);
            }
            return this.status == 2;
        }
        if (BuildVariant.isBz()) {
            boolean active = this.status == 2;
            if (previousStatus != this.status) {
                resetBrowser(active);
            }
            return active;
        }
        if (BuildVariant.isAdminBuild()) {
            AppUtil.notifyLicenseProvider();
            int currentStatus = this.status;
            if (currentStatus != 0) {
                if (currentStatus == 2) {
                    this.context.getPackageManager().setComponentEnabledSetting(new ComponentName(this.context, (Class<?>) SplashBrowsableActivity.class), 1, 1);
                    ResidentService.startResidentService(this.context, 0);
                    if (!wasAuthenticated) {
                        TrialManager.getInstance().start();
                    }
                    return licensed;
                }
                if (currentStatus != 4 && currentStatus != 5) {
                    return licensed;
                }
            }
            if (wasAuthenticated) {
                this.context.getPackageManager().setComponentEnabledSetting(new ComponentName(this.context, (Class<?>) SplashBrowsableActivity.class), 0, 1);
                AutoActivate.setActivateState(0);
                if (AutoActivate.isSupportedDevice()) {
                    AutoActivate.saveActivateTry(0, 0L);
                    AutoActivate.setNextActivateTime(0L);
                }
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
                edit.remove("agreement").remove("provisioned");
                edit.apply();
                SettingsStore.commonStore.commit();
                ResidentService.startResidentService(this.context, 2);
            }
        }
        return licensed;
    }

    public int getStatus() {
        return this.status;
    }

    public boolean isAuthorized() {
        return this.authorized;
    }

    static native byte[] makeBodyJNI(String arid, String hdid, String extraHeaders, String versionLabel, String serialId, int encodeType, byte[] keyBytes, int keyOffset, int keyLength, int keyType);
}
