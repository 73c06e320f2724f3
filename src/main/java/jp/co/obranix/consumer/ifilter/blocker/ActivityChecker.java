/*
 * Reads the top activity of the foreground task and marks it as repeated or changed by comparing
 * its class name with the one seen on the previous call.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import debug.DebugConfig;
import variant.BuildVariant;

class ActivityChecker {
	protected final String TAG = "ActivityChecker";
	protected ActivityManager activityManager;
	protected String lastActivity;
	/**
	 * ActivityInfo2.status indexes this array, so it must stay within 0 to 2; a new ActivityInfo2
	 * starts at 2, and a repeated class name sets 1.
	 */
	private static final CharSequence[] states = { "KEEP", "UNKNOWN", "CHANGE" };
	class ActivityInfo2 {
		public String packageName = null;
		public String className = null;
		public int status = 2;
		public boolean flagged = false;
		public String toString() {
			return String.format("%s, %s, %s", packageName, className, states[status]);
		}
	}
	ActivityChecker(Context context) {
		lastActivity = null;
		activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	}
	void reset(){};
	void start(){};
	void stop(){};
	ActivityInfo2 getCurrentActivity(int mode) {
		// Simple-block builds never read the task list and get null.
		if(BuildVariant.isSimpleBlockType()) return null;
		ComponentName cn = null;
		try {
			// Any exception here, such as get(0) on an empty list, leaves cn null, so the method
			// returns null.
			ActivityManager.RunningTaskInfo info = activityManager.getRunningTasks(1).get(0);
			cn = info.topActivity;
		}
		catch( Exception ex ) {
		}
		if( cn == null ) return null;
		ActivityInfo2 ai = new ActivityInfo2();
		ai.packageName = cn.getPackageName();
		ai.className = cn.getClassName();
		if( ai.className.equals(lastActivity) )
			ai.status = 1;
		else if(DebugConfig.enabled) Log.d(TAG, ai.toString());
		// This is updated on every non-null result, so a class seen twice in a row reports status
		// 1 the second time.
		lastActivity = ai.className;
		return ai;
	}
}
