/*
 * Records the list position the user picks in a certificate-choice dialog on the tab that owns the
 * given web view client.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;

class CertChoiceListener implements DialogInterface.OnClickListener {
	/**
	 * C'tor.
	 */
	CertChoiceListener(final TabWebViewClient webViewClient) {
		this.client = webViewClient;
	}

	final TabWebViewClient client;

	@Override
	public void onClick(final DialogInterface dialog,
			final int selectedIndex) {
		Tab.setSelectedCertIndex(this.client.tab, selectedIndex);
	}
}
