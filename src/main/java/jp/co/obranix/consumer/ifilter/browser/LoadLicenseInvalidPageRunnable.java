package jp.co.obranix.consumer.ifilter.browser;

import android.webkit.WebView;

import app.device.UrlConfig;

/**
 * Opens the user registration page with the invalid-license URL constant.
 */
class LoadLicenseInvalidPageRunnable implements Runnable {
	/**
	 * C'tor.
	 */
	LoadLicenseInvalidPageRunnable(final TabWebViewClient webViewClient,
			final WebView view) {
		this.client = webViewClient;
		this.view = view;
	}

	final TabWebViewClient client;
	final WebView view;

	@Override
	public void run() {
		Tab.getActivity(this.client.tab).loadUserRegistPage(
				this.view, UrlConfig.licenseInvalidUrl);
	}
}
