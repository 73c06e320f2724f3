package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Cancelling the confirm dialog cancels the JavaScript result and clears the tab's confirm dialog.
 */
class Tab$4$12 implements DialogInterface.OnCancelListener {
	/**
	 * C'tor.
	 */
	Tab$4$12(final Tab$4 webChromeClient,
			final JsResult val$result) {
		this.$outer = webChromeClient;
		this.val$result = val$result;
	}

	final Tab$4 $outer;
	final JsResult val$result;

	@Override
	public void onCancel(final DialogInterface dialog) {
		Tab.setJsConfirmDialog(this.$outer.this$0, null);
		this.val$result.cancel();
	}
}
