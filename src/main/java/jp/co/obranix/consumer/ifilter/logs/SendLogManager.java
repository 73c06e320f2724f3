package jp.co.obranix.consumer.ifilter.logs;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.device.AppState;
import app.device.SettingsStore;
import app.sync.HttpClient;
import jp.co.obranix.consumer.ifilter.service.LocationService;
import jp.co.obranix.consumer.ifilter.service.NWJobService;
import jp.co.obranix.consumer.ifilter.service.ResidentService;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

/**
 * The monitoring log: while location monitoring is on, each start of the resident service takes
 * one location fix, which is kept in the private preferences file "send_log" until job 2 has
 * posted it to the log receiver (RECEIVER_SERVER_HOST and RECEIVER_SERVER_PORT of the common
 * store). Web monitoring is on while the resident service runs and "monitoring_web" is set.
 */
public abstract class SendLogManager {
    /** Fixes taken more than a day before the current time are dropped unsent. */
    private static final long LOCATION_KEEP_MILLIS = 24 * 60 * 60 * 1000L;

    /** Receives LocationService's answer: a fix is stored and a send is scheduled. */
    public static class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra("jp.co.obranix.consumer.ifilter.service.LocationService.EXTRA_LOCATION");
            if (location != null) {
                addLocation(location);
                scheduleSend(0, null, null);
            }
        }
    }

    private static SharedPreferences store() {
        return AppState.appContext.getSharedPreferences("send_log", Context.MODE_PRIVATE);
    }

    private static JSONArray locations() {
        try {
            return new JSONArray(store().getString("locations", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static synchronized void addLocation(Location location) {
        JSONArray locations = locations();
        try {
            locations.put(new JSONObject().put("time", location.getTime()).put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude()).put("accuracy", location.getAccuracy()));
        } catch (JSONException e) {
            return;
        }
        store().edit().putString("locations", locations.toString()).apply();
    }

    /** Keeps only the fixes taken after {@code time} (older ones are gone from the store). */
    private static synchronized void keepAfter(long time) {
        JSONArray locations = locations();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < locations.length(); i++) {
            if (locations.optJSONObject(i).optLong("time") > time) {
                kept.put(locations.optJSONObject(i));
            }
        }
        store().edit().putString("locations", kept.toString()).apply();
    }

    public static void clearOldLocations(long now) {
        keepAfter(now - LOCATION_KEEP_MILLIS);
    }

    public static synchronized void stopAllLogging() {
        NWJobService.cancelJob(AppState.appContext, 2);
        store().edit().remove("locations").apply();
    }

    public static void updateWebMonitoring() {
        store().edit().putBoolean("web_monitoring", ResidentService.isRunning()
                && PreferenceManager.getDefaultSharedPreferences(AppState.appContext).getBoolean("monitoring_web", false)).apply();
    }

    public static void refreshMonitoring() {
        updateWebMonitoring();
        if (AppUtil.isLocationMonitoringEnabled()) {
            LocationService.startLocationRequest(AppState.appContext, new Intent().putExtra(
                    "jp.co.obranix.consumer.ifilter.service.LocationService.EXTRA_INTENT",
                    new Intent(AppState.appContext, LocationReceiver.class)));
        }
    }

    /**
     * Without a job, schedules job 2 (it waits for any network) after {@code delayMillis}. Run
     * from job 2, sends the stored fixes on a background thread and finishes the job, asking for a
     * reschedule when the send failed.
     */
    public static void scheduleSend(int delayMillis, final JobService job, final JobParameters params) {
        if (job == null) {
            NWJobService.scheduleJob(AppState.appContext, 2, delayMillis);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                job.jobFinished(params, !send());
            }
        }).start();
    }

    /**
     * Posts arid and the fixes as a JSON array; a reply starting with '0' is success, and the
     * fixes sent are then removed. Nothing stored counts as success.
     */
    private static boolean send() {
        JSONArray locations = locations();
        if (locations.length() == 0) {
            return true;
        }
        String url = "http://" + SettingsStore.commonStore.getString("RECEIVER_SERVER_HOST") + ":"
                + SettingsStore.commonStore.getString("RECEIVER_SERVER_PORT") + "/location_log";
        HttpClient client = new HttpClient(url);
        try {
            client.post(("arid=" + URLEncoder.encode(SettingsStore.commonStore.getString("ARID"), "UTF-8")
                    + "&locations=" + URLEncoder.encode(locations.toString(), "UTF-8")).getBytes());
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        byte[] ret = client.getResponse();
        if (ret == null || ret.length == 0 || ret[0] != '0') {
            return false;
        }
        keepAfter(locations.optJSONObject(locations.length() - 1).optLong("time"));
        return true;
    }
}
