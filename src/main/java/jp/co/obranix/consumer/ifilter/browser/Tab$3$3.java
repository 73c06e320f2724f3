/*
 * Runnable that makes the tab's activity load SafeSearchCookies.getLastUrl(). The URL is read when
 * run, not when the runnable is constructed.
 */
package jp.co.obranix.consumer.ifilter.browser;

import jp.co.obranix.consumer.ifilter.ars3client.SafeSearchCookies;

class Tab$3$3 implements Runnable {
	/**
	 * C'tor.
	 */
	Tab$3$3(final Tab$3 webViewClient) {
		this.$outer = webViewClient;
	}

	final Tab$3 $outer;

	@Override
	public void run() {
		Tab.getActivity(this.$outer.this$0).loadPage(SafeSearchCookies.getLastUrl());
	}
}
