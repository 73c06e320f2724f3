package reset;

import app.device.AppState;
import app.device.CommonSettings;
import app.device.SettingsStore;

/**
 * Full state reset when the device is set up under another ARID: the old account's filter
 * policy, except list, block-off records, use time and temporary unblock go, and the common
 * version is zeroed so the next rating request fetches all settings anew.
 */
public final class StateReset {
    public static void reset() {
        SettingsStore.filterStore.clear();
        SettingsStore.filterStore.commit();
        SettingsStore.exceptStore.clear();
        SettingsStore.exceptStore.commit();
        SettingsStore.bookmark.commit();
        SettingsStore.commonStore.putInt(CommonSettings.commonVersionKey, 0);
        SettingsStore.commonStore.putInt("USE_TIME", 0);
        SettingsStore.commonStore.commit();
        AppState.appContext.getSharedPreferences("blockOff", 0).edit().clear().apply();
        AppState.status = 0;
    }
}
