/*
 * Receives the result of a script evaluation. Only when that result is the JSON string "check"
 * does it forward the captured key event to the tab's web view.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.view.KeyEvent;
import android.webkit.ValueCallback;

class Tab$3$11 implements ValueCallback<String> {
	/**
	 * C'tor.
	 */
	Tab$3$11(final Tab$3 webViewClient,
			final KeyEvent event) {
		this.$outer = webViewClient;
		this.val$event = event;
	}

	final Tab$3 $outer;
	final KeyEvent val$event;

	@Override
	public void onReceiveValue(final String value) {
		// The value arrives JSON-encoded, so the quotes are part of the compared text.
		if (value.equals("\"check\"")) {
			if (this.val$event.getAction() == KeyEvent.ACTION_DOWN) {
				// Key code 96 is passed instead of the event's own code. A down action goes to
				// onKeyDown and every other action to onKeyUp.
				this.$outer.this$0.getWebView().onKeyDown(
						96,
						this.val$event);
			} else {
				this.$outer.this$0.getWebView().onKeyUp(
						96,
						this.val$event);
			}
		}
	}
}
