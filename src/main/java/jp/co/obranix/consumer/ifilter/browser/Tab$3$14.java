/*
 * Each list choice in the certificate dialog stores its index on the tab. The confirming button
 * later reads that index to pick the certificate.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;

class Tab$3$14 implements DialogInterface.OnClickListener {
	/**
	 * C'tor.
	 */
	Tab$3$14(final Tab$3 webViewClient) {
		this.$outer = webViewClient;
	}

	final Tab$3 $outer;

	@Override
	public void onClick(final DialogInterface dialog,
			final int selectedIndex) {
		Tab.setSelectedCertIndex(this.$outer.this$0, selectedIndex);
	}
}
