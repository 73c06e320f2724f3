package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Alert OK button. It clears the pending alert, then confirms, so the page script can continue.
 */
class Tab$4$11 implements DialogInterface.OnClickListener {
	/**
	 * C'tor.
	 */
	Tab$4$11(final Tab$4 webChromeClient,
			final JsResult val$result) {
		this.$outer = webChromeClient;
		this.val$result = val$result;
	}

	final Tab$4 $outer;
	final JsResult val$result;

	@Override
	public void onClick(final DialogInterface dialog,
			final int which) {
		Tab.setPendingAlertResult(this.$outer.this$0, null);
		this.val$result.confirm();
	}
}
