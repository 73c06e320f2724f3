package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;

/**
 * Cancelling only clears the tab's pending dialog reference.
 */
class TooManyWindowsCancelListener implements DialogInterface.OnCancelListener {
	TooManyWindowsCancelListener(final TabWebChromeClient webChromeClient) {
		this.client = webChromeClient;
	}

	final TabWebChromeClient client;

	@Override
	public void onCancel(final DialogInterface dialog) {
		Tab.setTooManyWindowsDialog(this.client.tab, null);
	}
}
