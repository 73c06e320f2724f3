package report;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Bookkeeping of the permission monitors (usage stats, overlay, device admin): states are 2 granted
 * and 1 missing. The new state is stored under stateKey; a change from granted to missing (the
 * user revoked it) also sets the flag disabledKey.
 */
public final class StateReporter {
    private StateReporter() {}

    public static void report(Context context, int newState, int oldState, String disabledKey, String stateKey) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(stateKey, newState);
        if (oldState == 2 && newState == 1) {
            editor.putBoolean(disabledKey, true);
        }
        editor.apply();
    }
}
