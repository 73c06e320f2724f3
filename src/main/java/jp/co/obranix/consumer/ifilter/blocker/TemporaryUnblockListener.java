/*
 * Passes each decision through unchanged, ending any temporary unblock when the decision is a
 * denial.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;

public class TemporaryUnblockListener implements BlockDecider.DecisionListener {
	@Override
	public boolean onDecision(boolean allow, String packageName, String activityClass, Object token) {
		if (!allow) {
			TemporaryUnblockActivity.endTemporaryUnblock();
		}
		return allow;
	}
}
