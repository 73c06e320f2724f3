package trial;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.device.AppState;
import jp.co.obranix.consumer.ifilter.ars3client.ServerClock;

/**
 * The trial period of an Admin build. start() runs when the first licence is granted and records,
 * once, when the trial began (server-synced time, pref "trial_start_time").
 */
public final class TrialManager {
    private static final TrialManager instance = new TrialManager();

    public static TrialManager getInstance() {
        return instance;
    }

    public void start() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppState.appContext);
        if (!prefs.contains("trial_start_time")) {
            prefs.edit().putLong("trial_start_time", ServerClock.getCurrentTime()).apply();
        }
    }
}
