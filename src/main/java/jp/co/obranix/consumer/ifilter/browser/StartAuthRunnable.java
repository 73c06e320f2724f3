/*
 * Starts authentication with a fresh Auth bound to the tab's activity, passing null, each time it
 * runs.
 */
package jp.co.obranix.consumer.ifilter.browser;

import jp.co.obranix.consumer.ifilter.ars3client.Auth;

class StartAuthRunnable implements Runnable {
	/**
	 * C'tor.
	 */
	StartAuthRunnable(final TabWebViewClient webViewClient) {
		this.client = webViewClient;
	}

	final TabWebViewClient client;

	@Override
	public void run() {
		new Auth(Tab.getActivity(this.client.tab)).authenticate(null);
	}
}
