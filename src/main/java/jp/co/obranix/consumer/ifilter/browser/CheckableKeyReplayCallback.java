/*
 * Takes the string result of a script evaluation and, when it is the JSON-quoted string check,
 * replays the held key event to the tab's web view as a gamepad A button.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.view.KeyEvent;
import android.webkit.ValueCallback;

class CheckableKeyReplayCallback implements ValueCallback<String> {
	/**
	 * C'tor.
	 */
	CheckableKeyReplayCallback(final TabWebViewClient webViewClient,
			final KeyEvent event) {
		this.client = webViewClient;
		this.event = event;
	}

	final TabWebViewClient client;
	final KeyEvent event;

	@Override
	public void onReceiveValue(final String value) {
		if (value.equals("\"check\"")) {
			// Any action other than ACTION_DOWN is replayed as a key release.
			if (this.event.getAction() == KeyEvent.ACTION_DOWN) {
				this.client.tab.getWebView().onKeyDown(
						KeyEvent.KEYCODE_BUTTON_A,
						this.event);
			} else {
				this.client.tab.getWebView().onKeyUp(
						KeyEvent.KEYCODE_BUTTON_A,
						this.event);
			}
		}
	}
}
