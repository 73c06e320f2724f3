package jp.co.obranix.consumer.ifilter.custom_settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import jp.co.obranix.business.ifilter.gpr.R;

/**
 * Display pane: the brightness dialog (BrightnessPreference) reads and writes the system
 * brightness itself.
 */
public class DisplaySettings extends BasePreferenceController {
    public DisplaySettings(PreferenceFragment fragment) {
        super(fragment);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState) {
        host.addPreferencesFromResource(R.xml.preference_display);
    }
}
