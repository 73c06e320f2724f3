package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;

/**
 * Do-not-resend button. It sends the dont-resend message once, then clears both held messages.
 */
class ResubmitNegativeListener implements DialogInterface.OnClickListener {
	/**
	 * C'tor.
	 */
	ResubmitNegativeListener(final TabWebViewClient webViewClient) {
		this.client = webViewClient;
	}

	final TabWebViewClient client;

	@Override
	public void onClick(final DialogInterface dialog,
			final int which) {
		Tab.setResubmitDialog(this.client.tab, null);
		if (TabWebViewClient.getDontResend(this.client) != null) {
			TabWebViewClient.getDontResend(this.client).sendToTarget();
			TabWebViewClient.setResend(this.client, null);
			TabWebViewClient.setDontResend(this.client, null);
		}
	}
}
