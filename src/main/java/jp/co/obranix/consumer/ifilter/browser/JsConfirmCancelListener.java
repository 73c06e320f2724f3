package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Cancelling the confirm dialog cancels the JavaScript result and clears the tab's confirm dialog.
 */
class JsConfirmCancelListener implements DialogInterface.OnCancelListener {
	/**
	 * C'tor.
	 */
	JsConfirmCancelListener(final TabWebChromeClient webChromeClient,
			final JsResult result) {
		this.client = webChromeClient;
		this.result = result;
	}

	final TabWebChromeClient client;
	final JsResult result;

	@Override
	public void onCancel(final DialogInterface dialog) {
		Tab.setJsConfirmDialog(this.client.tab, null);
		this.result.cancel();
	}
}
