/*
 * Tablet settings pane for display; its behaviour comes from the DisplaySettings controller set in
 * the constructor.
 */
package jp.co.obranix.consumer.ifilter.custom_settings.tablet;

import jp.co.obranix.consumer.ifilter.custom_settings.BaseSettingsFragment;
import jp.co.obranix.consumer.ifilter.custom_settings.DisplaySettings;

public class PreferenceFragmentDisplay extends BaseSettingsFragment{
	public PreferenceFragmentDisplay(){
		controller = new DisplaySettings(this);
	}
}
