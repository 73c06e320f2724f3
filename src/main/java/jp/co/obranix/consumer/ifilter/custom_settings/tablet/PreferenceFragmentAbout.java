/*
 * Tablet settings pane for the About section; its behaviour comes from the AboutSettings
 * controller set in the constructor.
 */
package jp.co.obranix.consumer.ifilter.custom_settings.tablet;

import jp.co.obranix.consumer.ifilter.custom_settings.AboutSettings;
import jp.co.obranix.consumer.ifilter.custom_settings.BaseSettingsFragment;

public class PreferenceFragmentAbout extends BaseSettingsFragment{
	public PreferenceFragmentAbout(){
		controller = new AboutSettings(this);
	}
}
