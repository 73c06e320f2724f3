/*
 * Handles the resubmit dialog button that resends. It clears the tab's dialog reference, then
 * sends the client's pending resend message if there is one.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.WebView;

import variant.BuildVariant;

class Tab$3$10 implements DialogInterface.OnClickListener {
	/**
	 * C'tor.
	 */
	Tab$3$10(final Tab$3 webViewClient,
			final WebView view) {
		this.$outer = webViewClient;
		this.val$view = view;
	}

	final Tab$3 $outer;
	final WebView val$view;

	@Override
	public void onClick(final DialogInterface dialog,
			final int which) {
		Tab.setResubmitDialog(this.$outer.this$0, null);
		if (Tab$3.getResend(this.$outer) != null) {
			// In the linkage and secure build variants, the view is tagged as a normal page before
			// the message is sent.
			if (BuildVariant.isLinkageVariant()
					|| BuildVariant.isSecureVariant()) {
				this.val$view.setTag("NORMAL_PAGE");
			}
			Tab$3.getResend(this.$outer).sendToTarget();
			// Both pending messages are cleared after the send, so a later click or cancel cannot
			// send either one again.
			Tab$3.setResend(this.$outer, null);
			Tab$3.setDontResend(this.$outer, null);
		}
	}
}
