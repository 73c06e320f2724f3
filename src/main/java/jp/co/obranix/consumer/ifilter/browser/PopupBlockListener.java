package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.os.Message;

/**
 * Answers the new-window request by sending the result message unchanged, at most once, guarded by
 * the popup-dialog check.
 */
class PopupBlockListener implements DialogInterface.OnClickListener {
	PopupBlockListener(final TabWebChromeClient webChromeClient,
			final Message resultMsg) {
		this.client = webChromeClient;
		this.resultMsg = resultMsg;
	}

	final TabWebChromeClient client;
	final Message resultMsg;

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// Uses the same lock as the other new-window handler, so only one of them consumes the
		// message.
		synchronized (this.resultMsg) {
			if (Tab.getPopupDialog(this.client.tab) != null) {
				Tab.setPopupDialog(this.client.tab, null);
				this.resultMsg.sendToTarget();
			}
		}
	}
}
