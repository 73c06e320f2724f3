/*
 * Cancelling the JavaScript prompt dialog clears the tab's prompt dialog reference. It then
 * cancels the prompt result, so the page's waiting prompt call gets an answer.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

class Tab$4$15 implements DialogInterface.OnCancelListener {
	/**
	 * C'tor.
	 */
	Tab$4$15(final Tab$4 webChromeClient,
			final JsPromptResult val$result) {
		this.$outer = webChromeClient;
		this.val$result = val$result;
	}

	final Tab$4 $outer;
	final JsPromptResult val$result;

	@Override
	public void onCancel(final DialogInterface dialog) {
		Tab.setJsPromptDialog(this.$outer.this$0, null);
		this.val$result.cancel();
	}
}
