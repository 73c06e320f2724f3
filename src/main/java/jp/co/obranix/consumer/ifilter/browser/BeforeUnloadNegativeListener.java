package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Unload dialog button that stays on the page. The tab's unload dialog is cleared and the result
 * cancelled.
 */
class BeforeUnloadNegativeListener implements DialogInterface.OnClickListener {
	/**
	 * C'tor.
	 */
	BeforeUnloadNegativeListener(final TabWebChromeClient webChromeClient,
			final JsResult result) {
		this.client = webChromeClient;
		this.result = result;
	}

	final TabWebChromeClient client;
	final JsResult result;

	@Override
	public void onClick(final DialogInterface dialog,
			final int which) {
		Tab.setBeforeUnloadDialog(this.client.tab, null);
		this.result.cancel();
	}
}
