/*
 * A blocker with the base defaults except priority 0; the constructor rejects a null context after
 * the superclass stores it.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.content.Context;

import lang.Checks;

public final class UnrestrictedBlocker extends BaseBlocker {
	public UnrestrictedBlocker(Context context) {
		super(context);
		Checks.checkNotNullParam(context, "context");
	}

	@Override
	protected int getPriority() {
		return 0;
	}
}
