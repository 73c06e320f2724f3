package jp.co.obranix.consumer.ifilter.browser;

import jp.co.obranix.consumer.ifilter.ars3client.SafeSearchCookies;

/**
 * Reloads the URL most recently stored by SafeSearchCookies.
 */
class LoadSafeSearchUrlRunnable implements Runnable {
	/**
	 * C'tor.
	 */
	LoadSafeSearchUrlRunnable(final TabWebViewClient webViewClient) {
		this.client = webViewClient;
	}

	final TabWebViewClient client;

	@Override
	public void run() {
		Tab.getActivity(this.client.tab).loadPage(SafeSearchCookies.getLastUrl());
	}
}
