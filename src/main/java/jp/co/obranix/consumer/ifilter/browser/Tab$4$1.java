/*
 * Cancelling the too-many-windows dialog only clears the tab's reference to it. Nothing else is
 * answered or sent.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;

class Tab$4$1 implements DialogInterface.OnCancelListener {
	Tab$4$1(final Tab$4 webChromeClient) {
		this.$outer = webChromeClient;
	}

	final Tab$4 $outer;

	@Override
	public void onCancel(final DialogInterface dialog) {
		Tab.setTooManyWindowsDialog(this.$outer.this$0, null);
	}
}
