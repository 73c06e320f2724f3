/*
 * Confirms a form resubmission: when the client still holds a pending resend message, it sends
 * that message and clears both pending messages.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.WebView;

import variant.BuildVariant;

class ResubmitPositiveListener implements DialogInterface.OnClickListener {
	/**
	 * C'tor.
	 */
	ResubmitPositiveListener(final TabWebViewClient webViewClient,
			final WebView view) {
		this.client = webViewClient;
		this.view = view;
	}

	final TabWebViewClient client;
	final WebView view;

	@Override
	public void onClick(final DialogInterface dialog,
			final int which) {
		// The dialog reference is cleared even when no resend message is pending.
		Tab.setResubmitDialog(this.client.tab, null);
		if (TabWebViewClient.getResend(this.client) != null) {
			if (BuildVariant.isLinkageVariant()
					|| BuildVariant.isSecureVariant()) {
				// Only these build variants tag the view as a normal page before the resend goes
				// out.
				this.view.setTag("NORMAL_PAGE");
			}
			TabWebViewClient.getResend(this.client).sendToTarget();
			// Clearing both messages means a second click, or the don't-resend path, finds nothing
			// to send.
			TabWebViewClient.setResend(this.client, null);
			TabWebViewClient.setDontResend(this.client, null);
		}
	}
}
