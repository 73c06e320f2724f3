package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.webkit.ClientCertRequest;

import app.cert.CertManager;

/**
 * Confirms the certificate choice. The certificate id comes from the entry at the index last stored by the
 * list listener.
 */
class Tab$3$13 implements DialogInterface.OnClickListener {
	/**
	 * C'tor.
	 */
	Tab$3$13(final Tab$3 webViewClient,
			final ClientCertRequest val$request,
			final CertManager.CertInfo[] val$datas, final String val$host) {
		this.$outer = webViewClient;
		this.val$request = val$request;
		this.val$datas = val$datas;
		this.val$host = val$host;
	}

	final Tab$3 $outer;
	final ClientCertRequest val$request;
	final CertManager.CertInfo[] val$datas;
	final String val$host;

	@Override
	public void onClick(final DialogInterface dialog,
			final int which) {
		Tab.setCertDialog(this.$outer.this$0, null);
		// The selected index must be within the bounds of the datas array, or an exception is
		// thrown here.
		CertManager.handleClientCertRequest(this.val$request,
				this.val$datas[Tab.getSelectedCertIndex(this.$outer.this$0)].id,
				this.val$host);
	}
}
