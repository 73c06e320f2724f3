package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Cancelling the alert dialog cancels the result and clears the tab's alert dialog.
 */
class Tab$4$7 implements DialogInterface.OnCancelListener {
	Tab$4$7(final Tab$4 webChromeClient,
			final JsResult val$result) {
		this.$outer = webChromeClient;
		this.val$result = val$result;
	}

	final Tab$4 $outer;
	final JsResult val$result;

	@Override
	public void onCancel(final DialogInterface dialog) {
		Tab.setJsAlertDialog(this.$outer.this$0, null);
		this.val$result.cancel();
	}
}
