/*
 * Gives a static check that returns true for any activity argument, including null.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.Activity;

public class ForceDialogActivity extends Activity {
	public static boolean canShow(Activity activity) {
		return true;
	}
}
