package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Alert button that cancels the result. The pending alert is cleared so it is not shown again.
 */
class Tab$4$10 implements DialogInterface.OnClickListener {
	/**
	 * C'tor.
	 */
	Tab$4$10(final Tab$4 webChromeClient,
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
		this.val$result.cancel();
	}
}
