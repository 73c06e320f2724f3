/*
 * Runnable that asks the tab's activity to load its license-update page into the web view captured
 * at construction.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.webkit.WebView;

class Tab$3$4 implements Runnable {
	/**
	 * C'tor.
	 */
	Tab$3$4(final Tab$3 webViewClient,
			final WebView view) {
		this.$outer = webViewClient;
		this.val$view = view;
	}

	final Tab$3 $outer;
	final WebView val$view;

	@Override
	public void run() {
		Tab.getActivity(this.$outer.this$0).loadLicenseUpdatePage(
				this.val$view);
	}
}
