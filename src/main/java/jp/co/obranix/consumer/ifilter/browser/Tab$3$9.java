/*
 * The resubmit dialog button that does not resend acts the same as cancelling. It clears the
 * dialog reference, then sends any pending don't-resend message and clears both messages.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;

class Tab$3$9 implements DialogInterface.OnClickListener {
	/**
	 * C'tor.
	 */
	Tab$3$9(final Tab$3 webViewClient) {
		this.$outer = webViewClient;
	}

	final Tab$3 $outer;

	@Override
	public void onClick(final DialogInterface dialog,
			final int which) {
		Tab.setResubmitDialog(this.$outer.this$0, null);
		if (Tab$3.getDontResend(this.$outer) != null) {
			Tab$3.getDontResend(this.$outer).sendToTarget();
			Tab$3.setResend(this.$outer, null);
			Tab$3.setDontResend(this.$outer, null);
		}
	}
}
