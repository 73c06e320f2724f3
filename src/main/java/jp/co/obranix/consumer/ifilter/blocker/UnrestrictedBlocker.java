/*
 * A BaseBlocker that only overrides getPriority to return 0 and leaves every other behaviour to
 * the base class.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class UnrestrictedBlocker extends BaseBlocker {
	public UnrestrictedBlocker(Context context) {
		super(context);
		Intrinsics.checkNotNullParameter(context, "context");
	}

	@Override
	protected int getPriority() {
		return 0;
	}
}
