/*
 * Always reports the app's own BrowserActivity with status 0, whatever the mode or the real
 * foreground. The single record is built once and returned to every caller.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.content.Context;

import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;

class FixedActivityChecker extends ActivityChecker {
	private ActivityInfo2 fixedInfo = new ActivityInfo2();
	FixedActivityChecker(Context context) {
		super(context);
		fixedInfo.packageName = "jp.co.obranix.business.ifilter.gpr";
		fixedInfo.className = BrowserActivity.class.getName();
		fixedInfo.status = 0;
	}
	ActivityInfo2 getCurrentActivity(int mode) {
		return fixedInfo;
	}
}
