package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Confirm dialog OK button. It clears the tab's confirm dialog and confirms the result.
 */
class JsConfirmPositiveListener implements DialogInterface.OnClickListener {
	/**
	 * C'tor.
	 */
	JsConfirmPositiveListener(final TabWebChromeClient webChromeClient,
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
		this.result.confirm();
	}
}
