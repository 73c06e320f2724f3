package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.device.AppState;
import app.device.SettingsStore;

/**
 * Reports today's use time (seconds) to the server with a settings request, e.g. before a request
 * to lift the time limit. Unless forced it is sent once a day: "use_time_send_time" holds the last
 * send and ServerClock zeroes it when the day changes.
 */
public class UseTimeTask extends Thread {
    private final boolean force;

    public UseTimeTask(boolean force) {
        this.force = force;
    }

    @Override
    public void run() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
        if (!force && prefs.getLong("use_time_send_time", 0) != 0) {
            return;
        }
        if (new Rating().requestRating(null, String.format("use_time:%d\r\n", SettingsStore.commonStore.getInt("USE_TIME")))) {
            prefs.edit().putLong("use_time_send_time", ServerClock.getCurrentTime()).apply();
        }
    }
}
