package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Unload dialog button that stays on the page. The tab's unload dialog is cleared and the result
 * cancelled.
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
		Tab.setBeforeUnloadDialog(this.$outer.this$0, null);
		this.val$result.cancel();
	}
}
