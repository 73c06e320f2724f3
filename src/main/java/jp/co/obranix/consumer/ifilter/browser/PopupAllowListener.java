package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.os.Message;

/**
 * Allows the new window. The lock on the message, together with the null check, ensures the result
 * is handled only once, even if two handlers race.
 */
class PopupAllowListener implements DialogInterface.OnClickListener {
	PopupAllowListener(final TabWebChromeClient webChromeClient,
			final Message resultMsg, final boolean isDialog) {
		this.client = webChromeClient;
		this.resultMsg = resultMsg;
		this.isDialog = isDialog;
	}

	final TabWebChromeClient client;
	final Message resultMsg;
	final boolean isDialog;

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		synchronized (this.resultMsg) {
			if (Tab.getPopupDialog(this.client.tab) != null) {
				Tab.setPopupDialog(this.client.tab, null);
				// Closes the active tabs page, if one is open, before the new window is handled.
				if (Tab.getActivity(this.client.tab).mActiveTabsPage != null) {
					Tab.getActivity(this.client.tab).removeActiveTabPage(false);
				}
				TabWebChromeClient.callCreateWindow(this.client,
						this.isDialog, this.resultMsg);
			}
		}
	}
}
