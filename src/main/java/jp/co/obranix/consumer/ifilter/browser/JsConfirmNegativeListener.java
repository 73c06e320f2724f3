package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Confirm dialog cancel button. It clears the tab's confirm dialog and cancels the result.
 */
class JsConfirmNegativeListener implements DialogInterface.OnClickListener {
	/**
	 * C'tor.
	 */
	JsConfirmNegativeListener(final TabWebChromeClient webChromeClient,
			final JsResult result) {
		this.client = webChromeClient;
		this.result = result;
	}

	final TabWebChromeClient client;
	final JsResult result;

	@Override
	public void onClick(final DialogInterface dialog,
			final int which) {
		Tab.setJsConfirmDialog(this.client.tab, null);
		this.result.cancel();
	}
}
