package jp.co.obranix.consumer.ifilter.browser;

import android.webkit.WebView;

import app.device.UrlConfig;

/**
 * Opens the user registration page with the MBA agreement key.
 */
class LoadMbaAgreementPageRunnable implements Runnable {
	/**
	 * C'tor.
	 */
	LoadMbaAgreementPageRunnable(final TabWebViewClient webViewClient,
			final WebView view) {
		this.client = webViewClient;
		this.view = view;
	}

	final TabWebViewClient client;
	final WebView view;

	@Override
	public void run() {
		Tab.getActivity(this.client.tab).loadUserRegistPage(
				this.view, UrlConfig.agreementMbaKey);
	}
}
