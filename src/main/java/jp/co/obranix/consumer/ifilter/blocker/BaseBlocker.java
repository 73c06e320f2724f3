/*
 * Provides the default blocker behaviour that subclasses override: always active, no prompt, an
 * empty message, priority 3, and timeout checks that always pass.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.content.Context;

class BaseBlocker {
	protected Context context;

	BaseBlocker(Context context) {
		this.context = context;
	}

	boolean isActive() {
		return true;
	}

	void prompt() {
	}

	String getMessage() {
		return "";
	}

	int getPriority() {
		return 3;
	}

	boolean checkTimeout(int time) {
		return true;
	}
}
