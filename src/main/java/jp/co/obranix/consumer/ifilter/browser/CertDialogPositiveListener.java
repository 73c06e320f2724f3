package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.ClientCertRequest;

import app.cert.CertManager;

/**
 * Confirms the certificate choice. The certificate id comes from the entry at the index last stored by the
 * list listener.
 */
class CertDialogPositiveListener implements DialogInterface.OnClickListener {
	/**
	 * C'tor.
	 */
	CertDialogPositiveListener(final TabWebViewClient webViewClient,
			final ClientCertRequest request,
			final CertManager.CertInfo[] certs, final String host) {
		this.client = webViewClient;
		this.request = request;
		this.certs = certs;
		this.host = host;
	}

	final TabWebViewClient client;
	final ClientCertRequest request;
	final CertManager.CertInfo[] certs;
	final String host;

	@Override
	public void onClick(final DialogInterface dialog,
			final int which) {
		Tab.setCertDialog(this.client.tab, null);
		// The selected index must be within the bounds of the certs array, or an exception is
		// thrown here.
		CertManager.handleClientCertRequest(this.request,
				this.certs[Tab.getSelectedCertIndex(this.client.tab)].id,
				this.host);
	}
}
