/*
 * Wireless settings pane that tells its controller which container view it sits in before the
 * standard view is built.
 */
package jp.co.obranix.consumer.ifilter.custom_settings.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.obranix.consumer.ifilter.custom_settings.BaseSettingsFragment;
import jp.co.obranix.consumer.ifilter.custom_settings.WirelessSettingsPreferences;

public class PreferenceFragmentWireless extends BaseSettingsFragment{
	public PreferenceFragmentWireless(){
		controller = new WirelessSettingsPreferences(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		// Runs before super.onCreateView so the controller already holds the id; container must be
		// non-null here or getId throws.
		controller.setContainerId(container.getId());
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
