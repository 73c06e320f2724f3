package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;

/**
 * Date and time pane: mirrors the automatic time setting and opens the system date settings,
 * through a temporary unblock (request 1) while a block is pending.
 */
public class DateTimeSettings extends BasePreferenceController {
    private Preference dateTimeScreen;
    private CheckBoxPreference autoTimePreference;

    public DateTimeSettings(PreferenceFragment fragment) {
        super(fragment);
    }

    public static Intent getDateTimeSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState) {
        host.addPreferencesFromResource(R.xml.preference_datetime);
        dateTimeScreen = host.findPreference("date_time_settings");
        autoTimePreference = (CheckBoxPreference) host.findPreference("auto_time");
        autoTimePreference.setEnabled(false);
    }

    @Override
    protected void onResume() {
        autoTimePreference.setChecked(Settings.Global.getInt(host.getContentResolver(),
                Settings.Global.AUTO_TIME, 0) != 0);
        if (AppWatcher.getInstance().isBlockingPending()) {
            dateTimeScreen.setIntent(null);
            dateTimeScreen.setOnPreferenceClickListener(this);
        } else {
            dateTimeScreen.setIntent(getDateTimeSettingsIntent());
            dateTimeScreen.setOnPreferenceClickListener(null);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        startTemporaryUnblock(1);
        return false;
    }
}
