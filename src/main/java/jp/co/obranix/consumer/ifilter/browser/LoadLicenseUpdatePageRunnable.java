package jp.co.obranix.consumer.ifilter.browser;

import android.webkit.WebView;

/**
 * Opens the license update page in the tab's web view for the given view.
 */
class LoadLicenseUpdatePageRunnable implements Runnable {
	/**
	 * C'tor.
	 */
	LoadLicenseUpdatePageRunnable(final TabWebViewClient webViewClient,
			final WebView view) {
		this.client = webViewClient;
		this.view = view;
	}

	final TabWebViewClient client;
	final WebView view;

	@Override
	public void run() {
		Tab.getActivity(this.client.tab).loadLicenseUpdatePage(
				this.view);
	}
}
