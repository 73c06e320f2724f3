/*
 * Mirrors the device's location state in a preference screen: two disabled checkboxes show whether
 * GPS and network location are on, and a "location" entry leads to the system location source
 * screen. onCreatePreferences inflates the XML and looks up the preferences, and onResume then
 * refreshes them every time the screen returns. When AppWatcher reports blocking as pending, the
 * entry loses its intent and clicks go to onPreferenceClick. That method registers a deferred
 * BlockDecider for the settings packages plus com.google.android.gms and opens
 * TemporaryUnblockActivity. Otherwise the entry opens the system screen directly.
 */
package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;
import jp.co.obranix.consumer.ifilter.blocker.BlockDecider;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.blocker.TemporaryUnblockListener;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

public class LocationSettingsPreferences extends BasePreferenceController {
    private PreferenceScreen locationScreen;
    private CheckBoxPreference gpsPreference;
    private CheckBoxPreference wirelessLocationPreference;
    
    public LocationSettingsPreferences(PreferenceFragment fragment) {
        super(fragment);
    }
    
    /**
     * NEW_TASK lets the intent start from a non-activity context, and CLEAR_TOP removes anything
     * stacked above an existing instance of that screen in its task.
     */
    public static Intent getLocationSourceIntent() {
        Intent intent = new Intent();
        intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private void refreshCheckBoxes() {
        boolean isGpsEnabled = false;
        boolean isNetworkLocationEnabled = false;

        // From Android S the state comes from AppUtil; index 0 is GPS and index 1 is network
        // location, so that array must have at least two entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean[] locationState = AppUtil.getLocationProviderStates();
            isGpsEnabled = locationState[0];
            isNetworkLocationEnabled = locationState[1];
        } else {
            // LOCATION_PROVIDERS_ALLOWED is a comma-separated provider list tested by substring,
            // so "gps,network" sets both flags, "network" sets only the second, and null leaves
            // both false.
            String providers = Settings.Secure.getString(
                    host.getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            if (providers != null) {
                if (providers.contains("gps")) {
                    isGpsEnabled = true;
                }
                if (providers.contains("network")) {
                    isNetworkLocationEnabled = true;
                }
            }
        }
        // The checkboxes only display state; onCreatePreferences disabled them, so nothing here
        // writes location settings back.
        gpsPreference.setChecked(isGpsEnabled);
        wirelessLocationPreference.setChecked(isNetworkLocationEnabled);
    }
    
    @Override
    public void onCreatePreferences(Bundle savedInstanceState) {
        // Must run before the findPreference calls; the XML must define "location" as a
        // PreferenceScreen and "gps" and "wireless_location" as CheckBoxPreferences, or the casts
        // and later calls fail.
        host.addPreferencesFromResource(R.xml.preference_location);
        
        locationScreen = (PreferenceScreen)host.findPreference("location");
        gpsPreference = (CheckBoxPreference)host.findPreference("gps");
        wirelessLocationPreference = (CheckBoxPreference)host.findPreference("wireless_location");
        gpsPreference.setEnabled(false);
        wirelessLocationPreference.setEnabled(false);
    }
    
    @Override
    protected void onResume() {
        refreshCheckBoxes();

        // Re-evaluated on each resume because the pending state can change while the screen is
        // away. The intent must be null on the pending path because onPreferenceClick returns
        // false, which lets the framework launch any intent the preference holds.
        if(AppWatcher.getInstance().isBlockingPending())  {
            locationScreen.setIntent(null);
            locationScreen.setOnPreferenceClickListener(this);                
        }
        else {
            locationScreen.setIntent(getLocationSourceIntent());
            locationScreen.setOnPreferenceClickListener(null);
        }    
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        if(preference.equals(locationScreen)) {
            ArrayList<String> settingsList = new ArrayList<String>();
            // Arrays.asList gives a fixed-size list, so the packages are copied into an ArrayList
            // before the extra package is appended.
            settingsList.addAll(Arrays.asList(AppWatcher.getInstance().getSettingsPackages()));
            settingsList.add("com.google.android.gms");
            BlockDecider deferredBlock = new BlockDecider(
                    settingsList.toArray(new String[]{}),
                    null,
                    null,
                    new TemporaryUnblockListener(),
                    null
            );

            // The deferred block is stored before the unblock dialog starts, so the dialog can act
            // on it.
            AppWatcher.getInstance().setDeferredBlock(deferredBlock);
            
            Intent i = new Intent(host.getActivity(), TemporaryUnblockActivity.class);
            i.putExtra("dialog_title", host.getContext().getString(R.string.temporary_unblock_for_settings));
            i.putExtra("dialog_message", host.getContext().getString(R.string.temporary_unblock_for_settings_msg));
            i.putExtra("dialog_icon_attr", android.R.attr.alertDialogIcon);
            i.putExtra("use_pending_excluder", true);
            i.putExtra("show_keep_option", false);                
            // Request code 0 identifies this result to the host activity's onActivityResult.
            host.getActivity().startActivityForResult(i, 0);
        }

        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }
}
