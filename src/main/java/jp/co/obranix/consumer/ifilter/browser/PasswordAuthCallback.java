/*
 * Takes a quoted string from script evaluation and starts password authentication on the tab's
 * activity with it.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.webkit.ValueCallback;

class PasswordAuthCallback implements ValueCallback<String> {
	/**
	 * C'tor.
	 */
	PasswordAuthCallback(final TabWebChromeClient webChromeClient) {
		this.client = webChromeClient;
	}

	final TabWebChromeClient client;

	@Override
	public void onReceiveValue(final String value) {
		// 前後の引用符を取り除く
		final String authName = value.substring(1, value.length() - 1);
		// The first and last characters have been removed, so "\"abc\"" becomes abc.
		Tab.getActivity(this.client.tab).startPasswordAuth(authName);
	}
}
