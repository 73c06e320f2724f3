package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;

/**
 * Cancelling the resubmit dialog counts as declining, so the dont-resend message is sent and both
 * messages are cleared.
 */
class ResubmitCancelListener implements DialogInterface.OnCancelListener {
	/**
	 * C'tor.
	 */
	ResubmitCancelListener(final TabWebViewClient webViewClient) {
		this.client = webViewClient;
	}

	final TabWebViewClient client;

	@Override
	public void onCancel(final DialogInterface dialog) {
		Tab.setResubmitDialog(this.client.tab, null);
		if (TabWebViewClient.getDontResend(this.client) != null) {
			TabWebViewClient.getDontResend(this.client).sendToTarget();
			TabWebViewClient.setResend(this.client, null);
			TabWebViewClient.setDontResend(this.client, null);
		}
	}
}
