package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Unload dialog button that leaves the page. It clears the tab's unload dialog, then confirms.
 */
class BeforeUnloadPositiveListener implements DialogInterface.OnClickListener {
	/**
	 * C'tor.
	 */
	BeforeUnloadPositiveListener(final TabWebChromeClient webChromeClient,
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
		this.result.confirm();
	}
}
