package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

/**
 * Prompt dialog button that cancels. The page receives no text.
 */
class JsPromptNegativeListener implements DialogInterface.OnClickListener {
	/**
	 * C'tor.
	 */
	JsPromptNegativeListener(final TabWebChromeClient webChromeClient,
			final JsPromptResult result) {
		this.client = webChromeClient;
		this.result = result;
	}

	final TabWebChromeClient client;
	final JsPromptResult result;

	@Override
	public void onClick(final DialogInterface dialog,
			final int which) {
		Tab.setJsPromptDialog(this.client.tab, null);
		this.result.cancel();
	}
}
