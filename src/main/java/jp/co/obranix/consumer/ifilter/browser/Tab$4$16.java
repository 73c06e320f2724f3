/*
 * Prompt dialog button that acts the same as cancelling. It clears the tab's prompt dialog
 * reference and cancels the result, and any text typed into the field is discarded.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

class Tab$4$16 implements DialogInterface.OnClickListener {
	/**
	 * C'tor.
	 */
	Tab$4$16(final Tab$4 webChromeClient,
			final JsPromptResult val$result) {
		this.$outer = webChromeClient;
		this.val$result = val$result;
	}

	final Tab$4 $outer;
	final JsPromptResult val$result;

	@Override
	public void onClick(final DialogInterface dialog,
			final int which) {
		Tab.setJsPromptDialog(this.$outer.this$0, null);
		this.val$result.cancel();
	}
}
