package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Confirm dialog cancel button. It clears the tab's confirm dialog and cancels the result.
 */
class Tab$4$13 implements DialogInterface.OnClickListener {
	/**
	 * C'tor.
	 */
	Tab$4$13(final Tab$4 webChromeClient,
			final JsResult val$result) {
		this.$outer = webChromeClient;
		this.val$result = val$result;
	}

	final Tab$4 $outer;
	final JsResult val$result;

	@Override
	public void onClick(final DialogInterface dialog,
			final int which) {
		Tab.setJsConfirmDialog(this.$outer.this$0, null);
		this.val$result.cancel();
	}
}
