/*
 * Turns device-admin checks off: checkBlock and getAdminState always return 0, including during
 * the superclass constructor's report.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.content.Context;

class NoopDeviceAdminBlocker extends DeviceAdminBlocker {
	NoopDeviceAdminBlocker(Context context) {
		super(context);
	}

	@Override
	int checkBlock(String packageName,String activityName) {
		return 0;
	}

	@Override
	int getAdminState() {
		return 0;
	}
}
