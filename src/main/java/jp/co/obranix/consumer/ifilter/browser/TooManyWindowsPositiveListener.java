package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;

/**
 * Only clears the pending dialog reference.
 */
class TooManyWindowsPositiveListener implements DialogInterface.OnClickListener {
	TooManyWindowsPositiveListener(final TabWebChromeClient webChromeClient) {
		this.client = webChromeClient;
	}

	final TabWebChromeClient client;

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		Tab.setTooManyWindowsDialog(this.client.tab, null);
	}
}
