/*
 * Takes a quoted string from a script evaluation and starts password authentication in the tab's
 * activity using the unquoted name.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.webkit.ValueCallback;

class Tab$4$5 implements ValueCallback<String> {
	/**
	 * C'tor.
	 */
	Tab$4$5(final Tab$4 webChromeClient) {
		this.$outer = webChromeClient;
	}

	final Tab$4 $outer;

	@Override
	public void onReceiveValue(final String ret) {
		// 前後の引用符を取り除く
		final String authName = ret.substring(1, ret.length() - 1);
		Tab.getActivity(this.$outer.this$0).startPasswordAuth(authName);
	}
}
