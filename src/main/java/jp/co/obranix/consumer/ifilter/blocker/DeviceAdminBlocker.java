/*
 * Tracks whether this app's device admin component is active and uses that, together with a common
 * setting, to classify foreground activities. The constructor gets the policy manager, builds the
 * admin ComponentName and fills the static list of device-admin settings activities for the
 * current variant; on variant A it also reports the admin state. checkBlock and
 * shouldActivateAdmin both read that static list, so an instance must be constructed before either
 * is used. On a build that is neither variant the list stays null.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import variant.BuildVariant;
import app.device.CommonSettings;
import app.device.SettingsStore;
import report.StateReporter;
import jp.co.obranix.consumer.ifilter.http_client.AutoActivate;

class DeviceAdminBlocker {
	/**
	 * Static and shared by all instances, and replaced each time an instance is constructed.
	 */
	static List adminActivities;
	Context context;
	DevicePolicyManager policyManager;
	ComponentName adminComponent;

	DeviceAdminBlocker(Context context) {
		this.context = context;
		this.policyManager = (DevicePolicyManager)this.context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		this.adminComponent = new ComponentName(this.context,AdminReceiver.class);
		if (BuildVariant.isVariantA()) {
			adminActivities = Collections.unmodifiableList(Arrays.asList(
				"com.android.settings.DeviceAdminAdd",
				"com.android.settings.applications.specialaccess.deviceadmin.DeviceAdminAdd",
				"com.coloros.settings.feature.security.ColorDeviceAdminAdd",
				"com.oplus.settings.feature.security.OplusDeviceAdminAdd",
				"com.samsung.android.settings.applications.specialaccess.SecDeviceAdminAdd"
			));
		} else if (BuildVariant.isVariantB()) {
			adminActivities = Collections.unmodifiableList(Arrays.asList(
				"com.android.settings.DeviceAdminAdd",
				"com.android.settings.applications.specialaccess.deviceadmin.DeviceAdminAdd",
				"com.coloros.settings.feature.security.ColorDeviceAdminAdd",
				"com.miui.permcenter.install.DeviceManagerApplyActivity",
				"com.miui.permcenter.privacymanager.DeviceManagerApplyActivity",
				"com.oplus.settings.feature.security.OplusDeviceAdminAdd",
				"jp.kyocera.settings.nfp.security.deviceadd.DeviceAdminAdd",
				"com.samsung.android.settings.applications.specialaccess.SecDeviceAdminAdd"
			));
		}
		if (BuildVariant.isVariantA()) {
			this.reportAdminState();
		}
	}

	private void reportAdminState() {
		int currentState = getAdminState();
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 0 when nothing is stored, which differs from both values getAdminState
		// returns.
		int previousState = prefs.getInt("device_admin_state",0);
		StateReporter.report(context,currentState,previousState,"app_disabled_3","device_admin_state");
	}

	/**
	 * Returns 2 when the admin is active, the setting is 1 and the activity is a listed admin
	 * screen. Returns 1 when the admin is inactive, the setting is 1, the package is not the
	 * hard-coded one and the activity is not listed. Otherwise it returns 0. For example, an
	 * inactive admin with the setting on and an unlisted activity in another package gives 1.
	 */
	int checkBlock(String packageName,String activityName) {
		boolean enabled = SettingsStore.commonStore.getInt(CommonSettings.useDeviceAdminKey) == 1;
		boolean isAdminSetting = adminActivities.contains(activityName);
		if (getAdminState() == 2) {
			if (enabled && isAdminSetting) {
				return 2;
			}
		} else if (enabled && !"jp.co.obranix.business.ifilter.gpr".equals(packageName) && !isAdminSetting) {
			return 1;
		}
		return 0;
	}

	int getAdminState() {
		// 2 means active and 1 means inactive; checkBlock and reportAdminState rely on these same
		// values.
		return this.policyManager.isAdminActive(this.adminComponent) ? 2 : 1;
	}

	/**
	 * True only when the admin is inactive, the setting is 1, the package is not the hard-coded
	 * one, the activity is not a listed admin screen, and the auto-activate state is neither 1 nor
	 * 2.
	 */
	boolean shouldActivateAdmin(String packageName, String activityName) {
		if (this.policyManager.isAdminActive(this.adminComponent)) {
			return false;
		}
		boolean deviceAdminSetting = SettingsStore.commonStore.getInt(CommonSettings.useDeviceAdminKey) == 1;
		if (!deviceAdminSetting) {
			return false;
		}
		if ("jp.co.obranix.business.ifilter.gpr".equals(packageName)) {
			return false;
		}
		if (DeviceAdminBlocker.adminActivities.contains(activityName)) {
			return false;
		}
		int state = AutoActivate.getActivateState();
		if (state == 1) {
			return false;
		}
		if (state == 2) {
			return false;
		}
		return true;
	}
}
