/*
 * The too-many-windows dialog's button does only what cancelling does, which is clearing the tab's
 * reference to the dialog.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;

class Tab$4$2 implements DialogInterface.OnClickListener {
	Tab$4$2(final Tab$4 webChromeClient) {
		this.$outer = webChromeClient;
	}

	final Tab$4 $outer;

	@Override
	public void onClick(final DialogInterface arg0, final int arg1) {
		Tab.setTooManyWindowsDialog(this.$outer.this$0, null);
	}
}
