/*
 * Tablet settings pane for date and time; its behaviour comes from the DateTimeSettings controller
 * set in the constructor.
 */
package jp.co.obranix.consumer.ifilter.custom_settings.tablet;

import jp.co.obranix.consumer.ifilter.custom_settings.BaseSettingsFragment;
import jp.co.obranix.consumer.ifilter.custom_settings.DateTimeSettings;

public class PreferenceFragmentDateTime extends BaseSettingsFragment{
	public PreferenceFragmentDateTime(){
		controller = new DateTimeSettings(this);
	}
}
