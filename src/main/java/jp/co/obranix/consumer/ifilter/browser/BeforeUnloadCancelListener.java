package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Cancelling the unload dialog still resolves the result, so the page script is not left blocked.
 */
class BeforeUnloadCancelListener implements DialogInterface.OnCancelListener {
	BeforeUnloadCancelListener(final TabWebChromeClient webChromeClient,
			final JsResult result) {
		this.client = webChromeClient;
		this.result = result;
	}

	final TabWebChromeClient client;
	final JsResult result;

	@Override
	public void onCancel(final DialogInterface dialog) {
		Tab.setBeforeUnloadDialog(this.client.tab, null);
		this.result.cancel();
	}
}
