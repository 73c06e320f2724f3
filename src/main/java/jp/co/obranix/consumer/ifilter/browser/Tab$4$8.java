package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsResult;

/**
 * Alert OK button. It clears the tab's alert dialog, then confirms the JavaScript result.
 */
class Tab$4$8 implements DialogInterface.OnClickListener {
	Tab$4$8(final Tab$4 webChromeClient,
			final JsResult val$result) {
		this.$outer = webChromeClient;
		this.val$result = val$result;
	}

	final Tab$4 $outer;
	final JsResult val$result;

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		Tab.setJsAlertDialog(this.$outer.this$0, null);
		this.val$result.confirm();
	}
}
