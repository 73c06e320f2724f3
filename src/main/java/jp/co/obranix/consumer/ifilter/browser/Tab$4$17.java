/*
 * Prompt dialog button that confirms. It clears the tab's prompt dialog reference, then confirms
 * the JavaScript prompt result with the text in the edit field.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

class Tab$4$17 implements DialogInterface.OnClickListener {
	/**
	 * C'tor.
	 */
	Tab$4$17(final Tab$4 webChromeClient,
			final JsPromptResult val$result, final EditText val$edit) {
		this.$outer = webChromeClient;
		this.val$result = val$result;
		this.val$edit = val$edit;
	}

	final Tab$4 $outer;
	final JsPromptResult val$result;
	final EditText val$edit;

	@Override
	public void onClick(final DialogInterface dialog,
			final int which) {
		Tab.setJsPromptDialog(this.$outer.this$0, null);
		// The field is read at click time, so all edits made up to the click are included in the
		// confirmed value.
		this.val$result.confirm(this.val$edit.getText().toString());
	}
}
