package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;

/**
 * About pane: shows the model and Android version and opens the system device info, through a
 * temporary unblock (request 3) while a block is pending.
 */
public class AboutSettings extends BasePreferenceController {
    private Preference aboutScreen;

    public AboutSettings(PreferenceFragment fragment) {
        super(fragment);
    }

    public static Intent getAboutSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState) {
        host.addPreferencesFromResource(R.xml.preference_about);
        aboutScreen = host.findPreference("device_info_settings");
        host.findPreference("device_model").setSummary(Build.MODEL);
        host.findPreference("firmware_version").setSummary(Build.VERSION.RELEASE);
    }

    @Override
    protected void onResume() {
        if (AppWatcher.getInstance().isBlockingPending()) {
            aboutScreen.setIntent(null);
            aboutScreen.setOnPreferenceClickListener(this);
        } else {
            aboutScreen.setIntent(getAboutSettingsIntent());
            aboutScreen.setOnPreferenceClickListener(null);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        startTemporaryUnblock(3);
        return false;
    }
}
