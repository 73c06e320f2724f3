/*
 * Hosts the tablet settings screen as a header-based PreferenceActivity whose headers come from an
 * XML resource and whose fragments are limited to six classes. Each resume first asks the
 * AppWatcher singleton whether blocking is pending, and finishes the activity if it is not. It
 * then makes sure the app may write system settings: the first resume without that permission
 * opens the system screen for it, and a later resume still lacking it, or one with a monitor
 * active, stops resident mode. Results for request codes 0 to 4 open the matching system settings
 * screen, and Back on the header list also stops resident mode.
 */
package jp.co.obranix.consumer.ifilter.custom_settings.tablet;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.KeyEvent;

import java.util.List;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.blocker.BlockDecider;
import jp.co.obranix.consumer.ifilter.custom_settings.AboutSettings;
import jp.co.obranix.consumer.ifilter.custom_settings.DateTimeSettings;
import jp.co.obranix.consumer.ifilter.custom_settings.LocationSettingsPreferences;
import jp.co.obranix.consumer.ifilter.custom_settings.WirelessSettingsPreferences;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;

public class MainPreference extends PreferenceActivity{
	/**
	 * Set once the write-settings screen has been opened and never reset, so the next resume
	 * without permission takes the stopResident branch instead of reopening the screen.
	 */
	private boolean writeSettingsRequested;
	private Fragment currentFragment = null;
	
	/**
	 * Lets a fragment record itself; on releases before O, onKeyDown treats a null value as being
	 * on the header list.
	 */
	public void setCurrentFragment(Fragment currentFragment){
		this.currentFragment = currentFragment;
	}

	@Override
	protected boolean isValidFragment(String fragmentName){
		// Fragment names outside these six classes are refused when a header or intent asks for
		// them.
		return PreferenceFragmentDisplay.class.getName().equals(fragmentName) ||
				PreferenceFragmentWireless.class.getName().equals(fragmentName) ||
				PreferenceFragmentSound.class.getName().equals(fragmentName) ||
				PreferenceFragmentLocation.class.getName().equals(fragmentName) ||
				PreferenceFragmentDateTime.class.getName().equals(fragmentName) ||
				PreferenceFragmentAbout.class.getName().equals(fragmentName);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only RESULT_OK opens a follow-up screen. For example, requestCode 2 with RESULT_OK
		// starts the Wi-Fi settings intent, while a cancelled result or a code outside 0 to 4 only
		// reaches super.
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode == 0){
				startActivity(LocationSettingsPreferences.getLocationSourceIntent());
			} else if(requestCode == 1){
				startActivity(DateTimeSettings.getDateTimeSettingsIntent());
			} else if(requestCode == 2){
				startActivity(WirelessSettingsPreferences.getWifiSettingsIntent());
			} else if(requestCode == 3){
				startActivity(AboutSettings.getAboutSettingsIntent());
			} else if(requestCode == 4){
				startActivity(WirelessSettingsPreferences.getWirelessSettingsIntent());
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_header, target);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// From O on, the header list is detected with hasHeaders(). Below O the flag starts false
		// and becomes true only when no fragment has been recorded.
		boolean splitMode = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
				this.hasHeaders();
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O){
			if (currentFragment == null) splitMode = true;
		}
		if ((keyCode == KeyEvent.KEYCODE_BACK) && splitMode) {
			AppWatcher.getInstance().stopResident();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume(){
		super.onResume();
		final AppWatcher appWatcher = AppWatcher.getInstance();
		if(!appWatcher.isBlockingPending()) {
			finish();
			return;
		}
		if (Settings.System.canWrite(this)) {
			// permission already granted
			return;
		}
		if(writeSettingsRequested || appWatcher.isAnyMonitorActive()){
			appWatcher.stopResident();
			return;
		}
		// From Android 14 on, a pending BlockDecider naming three Settings activity classes is
		// registered with AppWatcher before the write-settings screen is opened.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			BlockDecider pendingBlock = new BlockDecider(
					null, new String[]{
					"com.android.settings.Settings$AppWriteSettingsActivity",
					"com.android.settings.homepage.DeepLinkHomepageActivity",
					"com.android.settings.spa.SpaActivity"},
					null, null, null);
			appWatcher.setPendingBlock(pendingBlock);
		}
		Intent launchIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
		launchIntent
				.setData(Uri.parse("package:jp.co.obranix.business.ifilter.gpr"));
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(launchIntent);
		NotificationHelper.showToast(
				AppUtil.getStringWithAppName(R.string.pref_write_settings));
		writeSettingsRequested = true;
	}
}
