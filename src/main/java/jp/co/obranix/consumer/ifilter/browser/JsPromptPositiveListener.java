/*
 * Answers a script prompt with the text typed into the dialog's edit field when the positive
 * button is pressed.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

class JsPromptPositiveListener implements DialogInterface.OnClickListener {
	/**
	 * C'tor.
	 */
	JsPromptPositiveListener(final TabWebChromeClient webChromeClient,
			final JsPromptResult result, final EditText valueText) {
		this.client = webChromeClient;
		this.result = result;
		this.valueText = valueText;
	}

	final TabWebChromeClient client;
	final JsPromptResult result;
	final EditText valueText;

	@Override
	public void onClick(final DialogInterface dialog,
			final int which) {
		// The tab's reference to the prompt dialog is dropped before confirming, so the tab no
		// longer treats the prompt as open.
		Tab.setJsPromptDialog(this.client.tab, null);
		this.result.confirm(this.valueText.getText().toString());
	}
}
