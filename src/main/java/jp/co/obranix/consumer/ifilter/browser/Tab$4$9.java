package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Cancelling the unload dialog still resolves the result, so the page script is not left blocked.
 */
class Tab$4$9 implements DialogInterface.OnCancelListener {
	Tab$4$9(final Tab$4 webChromeClient,
			final JsResult val$result) {
		this.$outer = webChromeClient;
		this.val$result = val$result;
	}

	final Tab$4 $outer;
	final JsResult val$result;

	@Override
	public void onCancel(final DialogInterface dialog) {
		Tab.setBeforeUnloadDialog(this.$outer.this$0, null);
		this.val$result.cancel();
	}
}
