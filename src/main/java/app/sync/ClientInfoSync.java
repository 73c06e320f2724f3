/*
 * Keeps the server's record of this device's client version and monitoring/location settings in
 * step with local state. getInstance hands out one shared instance bound to the application
 * context. sync compares stored markers in the default SharedPreferences and
 * SettingsStore.commonStore with current values. If anything differs and the device is online and
 * authenticated, it starts one background thread that posts the client version and then the
 * history settings. Each post whose reply starts with '0' rewrites its markers, so the next sync
 * finds nothing to send, and the syncing field stops a second thread from starting while one runs.
 */
package app.sync;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.PermissionHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import variant.BuildVariant;

import app.device.AppState;
import app.device.DeviceSettings;
import app.device.SettingsStore;
import app.device.UrlConfig;

public class ClientInfoSync {

    /**
     * Set by sync before the worker thread starts and read by that thread to decide which posts to
     * make.
     */
    private boolean monitoringOutdated;
    private boolean clientVersionOutdated;
    /**
     * True from thread start until the worker finishes both posts; sync returns early while it is
     * set.
     */
    private boolean syncing;
    private Context context;

    private static ClientInfoSync instance;

    /**
     * Takes the context from AppState, so AppState.appContext must be set before the first
     * getInstance call.
     */
    private ClientInfoSync() {
        context = AppState.appContext;
    }

    public static synchronized ClientInfoSync getInstance() {
        if (instance == null) {
            instance = new ClientInfoSync();
        }
        return instance;
    }

    /**
     * Synchronized, so one caller at a time decides the outdated flags and syncing; the network
     * work runs on the new thread, so sync returns without waiting for it.
     */
    public synchronized void sync() {
        if (syncing) {
            return;
        }
        SharedPreferences defaultPreference = PreferenceManager.getDefaultSharedPreferences(context);
        monitoringOutdated = false;
        clientVersionOutdated = false;

        // A missing devicename_updated key reads as true, so a fresh install counts as outdated,
        // as does any change in OS release or a stored client version other than the hard-coded
        // one.
        if (defaultPreference.getBoolean("devicename_updated", true) || !Build.VERSION.RELEASE.equals(SettingsStore.commonStore.getString("local_settings_os_version")) || !SettingsStore.commonStore.getString("local_settings_client_version").equals("4.93R12")) {
            clientVersionOutdated = true;
        }
        // Outdated when monitoring_updated is missing or true, when no granted_location snapshot
        // exists yet, or when the snapshot differs from the current permission state, e.g. stored
        // false but permission now granted.
        if (defaultPreference.getBoolean("monitoring_updated", true) || !defaultPreference.contains("granted_location") || defaultPreference.getBoolean("granted_location", false) != hasLocationPermission()) {
            monitoringOutdated = true;
        }
        if (!clientVersionOutdated && !monitoringOutdated) {
            return;
        }
        // Checked after the comparison, so an offline or unauthenticated device simply retries on
        // a later sync; syncing is still false at this point.
        if (!AppUtil.isNetworkConnected(context) || !AppUtil.isAuthenticated()) {
            return;
        }

        syncing = true;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (clientVersionOutdated) {
                    if (AppState.offlineMode) {
                        Log.d("SyncClientInfo", "send client version");
                    }
                    sendClientVersion();
                }
                if (monitoringOutdated) {
                    if (AppState.offlineMode) {
                        Log.d("SyncClientInfo", "send history");
                    }
                    sendHistory();
                }
                // Cleared whether or not the posts succeeded; markers change only on success, so a
                // failed send is retried at the next sync.
                syncing = false;
            }
        });
        thread.start();
    }

    private void sendClientVersion() {
        String arid = SettingsStore.commonStore.getString("ARID");
        String osVersion = Build.VERSION.RELEASE;
        // Form body such as arid=X&system_version=13&ver=...; of the appended values only the
        // model is Uri-encoded.
        String body = String.format("arid=%s&system_version=%s&ver=%s", arid, osVersion, "4.93R12");
        String userId = DeviceSettings.getGroupId();
        body += String.format("&pcname=%s&user_id=%s", Uri.encode(Build.MODEL), userId);

        String url;
        // The linkage-type check in AppUtil picks between two endpoints; both receive the same
        // body.
        if (AppUtil.isJcomLinkageType()) {
            url = UrlConfig.secSendClientVersionUrl;
        } else {
            url = UrlConfig.sendClientVersionUrl;
        }
        boolean sent = postCheckSuccess(url, body);
        // Storing the sent client and OS versions makes the next sync comparison match, so they
        // are not sent again.
        if (sent) {
            SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            preferencesEditor.putBoolean("devicename_updated", false);
            preferencesEditor.apply();
            SettingsStore.commonStore.putString("local_settings_client_version", "4.93R12");
            SettingsStore.commonStore.putString("local_settings_os_version", osVersion);
            SettingsStore.commonStore.commit();
        }
    }

    private void sendHistory() {
        String type;
        // The payload is a JSON array: an arid entry, for variant N also a user_id entry, and last
        // the settings object.
        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();

        boolean grantedLocation = hasLocationPermission();
        int historyInfo = grantedLocation ? 1 : 0;

        try {
            JSONObject aridEntry = new JSONObject();
            aridEntry.put("arid", SettingsStore.commonStore.getString("ARID"));
            array.put(aridEntry);

            if (BuildVariant.isVariantN()) {
                JSONObject userIdEntry = new JSONObject();
                userIdEntry.put("user_id", DeviceSettings.getGroupId());
                array.put(userIdEntry);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (BuildVariant.isVariantN()) {
            SharedPreferences defaultPreference = PreferenceManager.getDefaultSharedPreferences(context);
            int historyWeb = defaultPreference.getBoolean("monitoring_web", false) ? 1 : 0;
            int historyTel = defaultPreference.getBoolean("monitoring_tel", false) ? 1 : 0;
            int historyMail = 0;
            // Bit 1 is the monitoring_location preference and bit 2 the current permission state,
            // e.g. preference on and permission granted gives 1|2 = 3, preference off but granted
            // gives 2.
            int historyLocation = defaultPreference.getBoolean("monitoring_location", false) ? 1 : 0;
            if (grantedLocation) {
                historyLocation |= 2;
            }

            try {
                object.put("web", historyWeb);
                object.put("tel", historyTel);
                object.put("mail", historyMail);
                object.put("location", historyLocation);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            type = "historyinfo";
        } else {
            try {
                // Other variants send only the permission state, as 1 or 0.
                object.put("setting", historyInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            type = "locationsetting";
        }


        array.put(object);
        // E.g. for a variant other than N with permission granted:
        // locationsetting=[{"arid":"…"},{"setting":1}].
        String body = String.format("%s=%s", type, array.toString());

        String url;
        if (AppUtil.isJcomLinkageType()) {
            url = UrlConfig.secSendLocationSettingUrl;
        } else {
            url = UrlConfig.sendHistoryInfoUrl;
        }
        boolean sent = postCheckSuccess(url, body);

        if (sent) {
            SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
            preferencesEditor.putBoolean("monitoring_updated", false);
            // Stores the permission state read before the post, so a change during the send still
            // differs at the next sync.
            preferencesEditor.putBoolean("granted_location", grantedLocation);
            preferencesEditor.apply();
        }
    }

    /**
     * Success means the body's first byte is the ASCII character '0'; HttpClient leaves the
     * response null on connection errors or a non-200 status, so those return false.
     */
    private boolean postCheckSuccess(String url, String body) {
        HttpClient httpClient = new HttpClient(url);
        httpClient.post(body.getBytes());
        byte[] response = httpClient.getResponse();
        return (response != null && response.length > 0 && response[0] == '0');
    }

    /**
     * True only if location is enabled, fine location is granted, and on Android 12 (API S) and
     * later the app may also schedule exact alarms; below S the alarm check is skipped.
     */
    private boolean hasLocationPermission() {
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        return (AppUtil.isLocationEnabled() && PermissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        || alarmManager.canScheduleExactAlarms());
    }
}
