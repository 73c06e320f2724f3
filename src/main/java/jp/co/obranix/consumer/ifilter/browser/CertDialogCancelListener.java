package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.ClientCertRequest;

/**
 * Cancelling the certificate choice clears the pending request and cancels it, so the WebView does
 * not wait forever.
 */
class CertDialogCancelListener implements DialogInterface.OnCancelListener {
	/**
	 * C'tor.
	 */
	CertDialogCancelListener(final TabWebViewClient webViewClient,
			final ClientCertRequest request) {
		this.client = webViewClient;
		this.request = request;
	}

	final TabWebViewClient client;
	final ClientCertRequest request;

	@Override
	public void onCancel(final DialogInterface dialog) {
		Tab.setCertDialog(this.client.tab, null);
		this.request.cancel();
	}
}
