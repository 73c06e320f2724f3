package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Alert OK button. It clears the tab's alert dialog, then confirms the JavaScript result.
 */
class JsAlertPositiveListener implements DialogInterface.OnClickListener {
	JsAlertPositiveListener(final TabWebChromeClient webChromeClient,
			final JsResult result) {
		this.client = webChromeClient;
		this.result = result;
	}

	final TabWebChromeClient client;
	final JsResult result;

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		Tab.setJsAlertDialog(this.client.tab, null);
		this.result.confirm();
	}
}
