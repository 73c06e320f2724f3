/*
 * Tablet settings pane for location; its behaviour comes from the LocationSettingsPreferences
 * controller created in the constructor.
 */
package jp.co.obranix.consumer.ifilter.custom_settings.tablet;

import jp.co.obranix.consumer.ifilter.custom_settings.BaseSettingsFragment;
import jp.co.obranix.consumer.ifilter.custom_settings.LocationSettingsPreferences;

public class PreferenceFragmentLocation extends BaseSettingsFragment{
	public PreferenceFragmentLocation(){
		controller = new LocationSettingsPreferences(this);
	}
}
