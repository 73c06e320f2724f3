/*
 * Runnable that builds a new Auth from the tab's activity and calls authenticate with null.
 */
package jp.co.obranix.consumer.ifilter.browser;

import jp.co.obranix.consumer.ifilter.ars3client.Auth;

class Tab$3$2 implements Runnable {
	/**
	 * C'tor.
	 */
	Tab$3$2(final Tab$3 webViewClient) {
		this.$outer = webViewClient;
	}

	final Tab$3 $outer;

	@Override
	public void run() {
		new Auth(Tab.getActivity(this.$outer.this$0)).authenticate(null);
	}
}
