package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Cancelling the alert dialog cancels the result and clears the tab's alert dialog.
 */
class JsAlertCancelListener implements DialogInterface.OnCancelListener {
	JsAlertCancelListener(final TabWebChromeClient webChromeClient,
			final JsResult result) {
		this.client = webChromeClient;
		this.result = result;
	}

	final TabWebChromeClient client;
	final JsResult result;

	@Override
	public void onCancel(final DialogInterface dialog) {
		Tab.setJsAlertDialog(this.client.tab, null);
		this.result.cancel();
	}
}
