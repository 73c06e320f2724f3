/*
 * Tracks whether usage access is granted for the hard-coded package. On variant A it overrides
 * checkTimeout, getPriority, getMessage and prompt, watches the app op so that each change is
 * passed to StateReporter, and sends the user to the usage-access settings when access is missing.
 * On variant B it only overrides isActive, which checks the same op. On any other build every
 * method defers to BaseBlocker. getPriority caches the grant in usageAllowed, and checkTimeout
 * returns that cached value between rechecks.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import variant.BuildVariant;
import report.StateReporter;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;

class UsageStatsBlocker extends BaseBlocker {
	/**
	 * Last reported state, loaded from preferences with 1 as the default and updated by
	 * refreshUsageState.
	 */
	private int usageState;
	/**
	 * Milliseconds left before the next real check on variant A; it starts at 0 so the first call
	 * checks at once.
	 */
	private long recheckCountdown;
	private boolean usageAllowed;
	/**
	 * This field initializer runs after the BaseBlocker constructor returns and reads the
	 * inherited context.
	 */
	private final AppOpsManager appOps = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
	private boolean allowOnIgnored;
	private AppOpsManager appOpsCompat;

	UsageStatsBlocker(Context context) {
		super(context);
		if (BuildVariant.isVariantA()) {
			this.recheckCountdown = 0L;
			this.appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, "jp.co.obranix.business.ifilter.gpr", (op, pkg) -> this.onModeChanged(op, pkg));
			this.usageState = PreferenceManager.getDefaultSharedPreferences(this.context).getInt("usage_stats_state", 1);
			this.refreshUsageState();
		} else if (BuildVariant.isVariantB()) {
			this.appOpsCompat = (AppOpsManager) this.context.getSystemService(Context.APP_OPS_SERVICE);
			this.allowOnIgnored = true;
		}
	}

	private void onModeChanged(String op, String pkg) {
		if (!pkg.equals("jp.co.obranix.business.ifilter.gpr")) {
			return;
		}
		this.refreshUsageState();
	}

	private void refreshUsageState() {
		// getPriority also updates usageAllowed as a side effect.
		int newState = this.getPriority();
		StateReporter.report(this.context, newState, this.usageState, "app_disabled_2", "usage_stats_state");
		this.usageState = newState;
	}

	@Override
	boolean checkTimeout(int time) {
		if (!BuildVariant.isVariantA()) {
			return super.checkTimeout(time);
		}
		// For example, after a reset to 15000, calls passing 1000 each return the cached value 14
		// times, and the 15th call rechecks.
		this.recheckCountdown -= time;
		if (this.recheckCountdown > 0L) {
			return this.usageAllowed;
		}
		this.recheckCountdown = 15000L;
		int priority = this.getPriority();
		if (priority == 2) {
			return true;
		}
		// Without the grant, resident watching stops, and after 500 ms the usage-access settings
		// screen opens with a timed message.
		AppWatcher.getInstance().stopResident();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				UsageStatsBlocker.this.context.startActivity(intent);
				NotificationHelper.showTimedMessage(AppUtil.getStringWithAppName(R.string.usage_stats_notify), 500);
			}
		}, 500L);
		return false;
	}

	@Override
	int getPriority() {
		if (!BuildVariant.isVariantA()) {
			return super.getPriority();
		}
		int result = this.appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), "jp.co.obranix.business.ifilter.gpr");
		this.usageAllowed = result == AppOpsManager.MODE_ALLOWED;
		// Only MODE_ALLOWED counts as granted; MODE_DEFAULT, ignored and errored all give 1.
		return this.usageAllowed ? 2 : 1;
	}

	@Override
	String getMessage() {
		if (!BuildVariant.isVariantA()) {
			return super.getMessage();
		}
		return this.context.getString(R.string.first_setting_usage_stats);
	}

	@Override
	boolean isActive() {
		if (!BuildVariant.isVariantB()) {
			return super.isActive();
		}
		int mode = this.appOpsCompat.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), "jp.co.obranix.business.ifilter.gpr");

		if (mode == AppOpsManager.MODE_ALLOWED) {
			return true;
		} else if (mode == AppOpsManager.MODE_DEFAULT) {
			// allowOnIgnored is set to true in the variant B constructor, so MODE_DEFAULT counts
			// as active there.
			return this.allowOnIgnored;
		}
		return false;
	}

	@Override
	void prompt() {
		if (!BuildVariant.isVariantA()) {
			super.prompt();
			return;
		}
		Intent intent = new Intent(this.context, ForceSetUsageStatsActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.context.startActivity(intent);
	}
}
