/*
 * Cancelling the client-certificate dialog clears the tab's certificate dialog reference. It then
 * cancels the pending ClientCertRequest, so the request gets an answer instead of being left
 * waiting.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.ClientCertRequest;

class Tab$3$12 implements DialogInterface.OnCancelListener {
	/**
	 * C'tor.
	 */
	Tab$3$12(final Tab$3 webViewClient,
			final ClientCertRequest val$request) {
		this.$outer = webViewClient;
		this.val$request = val$request;
	}

	final Tab$3 $outer;
	final ClientCertRequest val$request;

	@Override
	public void onCancel(final DialogInterface dialog) {
		Tab.setCertDialog(this.$outer.this$0, null);
		this.val$request.cancel();
	}
}
