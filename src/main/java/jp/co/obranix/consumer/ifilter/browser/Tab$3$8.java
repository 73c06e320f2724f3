/*
 * Cancelling the resubmit dialog clears the tab's dialog reference. If a don't-resend message is
 * pending, it sends that message and clears both pending messages, so neither can fire again.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;

class Tab$3$8 implements DialogInterface.OnCancelListener {
	/**
	 * C'tor.
	 */
	Tab$3$8(final Tab$3 webViewClient) {
		this.$outer = webViewClient;
	}

	final Tab$3 $outer;

	@Override
	public void onCancel(final DialogInterface dialog) {
		Tab.setResubmitDialog(this.$outer.this$0, null);
		if (Tab$3.getDontResend(this.$outer) != null) {
			Tab$3.getDontResend(this.$outer).sendToTarget();
			Tab$3.setResend(this.$outer, null);
			Tab$3.setDontResend(this.$outer, null);
		}
	}
}
