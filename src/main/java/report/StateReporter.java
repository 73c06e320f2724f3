package report;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Keeps the state of one permission the app relies on (2 granted, 1 not) under its preference
 * key, and records under {@code disabledKey} whether the last change took the permission away;
 * PermissionHelper.resetDeniedState clears those records.
 */
public final class StateReporter {
    private StateReporter() {}

    public static void report(Context context, int newState, int oldState, String disabledKey, String stateKey) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(stateKey, newState);
        if (newState != oldState) {
            editor.putBoolean(disabledKey, newState != 2);
        }
        editor.apply();
    }
}
