package provision;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * Pref "provisioned" (int, 1 = provisioned), the same key AppWatcher reads and writes: set when a
 * sub-device is first licensed, cleared when the licence is lost so the licence provider is
 * notified again.
 */
public final class ProvisionState {
    public static void setProvisioned(Context context, boolean provisioned) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("provisioned", provisioned ? 1 : 0).apply();
    }
}
