package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

/**
 * Cancelling the prompt gives the page a cancelled result and clears the pending prompt.
 */
class JsPromptCancelListener implements DialogInterface.OnCancelListener {
	/**
	 * C'tor.
	 */
	JsPromptCancelListener(final TabWebChromeClient webChromeClient,
			final JsPromptResult result) {
		this.client = webChromeClient;
		this.result = result;
	}

	final TabWebChromeClient client;
	final JsPromptResult result;

	@Override
	public void onCancel(final DialogInterface dialog) {
		Tab.setJsPromptDialog(this.client.tab, null);
		this.result.cancel();
	}
}
