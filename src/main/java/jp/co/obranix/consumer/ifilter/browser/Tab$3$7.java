package jp.co.obranix.consumer.ifilter.browser;

import android.webkit.WebView;

import app.device.UrlConfig;

/**
 * Opens the user registration page with the MBA agreement key.
 */
class Tab$3$7 implements Runnable {
	/**
	 * C'tor.
	 */
	Tab$3$7(final Tab$3 webViewClient,
			final WebView view) {
		this.$outer = webViewClient;
		this.val$view = view;
	}

	final Tab$3 $outer;
	final WebView val$view;

	@Override
	public void run() {
		Tab.getWebView(this.$outer.this$0).loadUserRegistPage(
				this.val$view, UrlConfig.agreementMbaKey);
	}
}
