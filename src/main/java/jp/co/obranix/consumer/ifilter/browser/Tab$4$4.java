package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.os.Message;

/**
 * Answers the new-window request by sending the result message unchanged, at most once, guarded by
 * the popup-dialog check.
 */
class Tab$4$4 implements DialogInterface.OnClickListener {
	Tab$4$4(final Tab$4 webChromeClient,
			final Message val$resultMsg) {
		this.$outer = webChromeClient;
		this.val$resultMsg = val$resultMsg;
	}

	final Tab$4 $outer;
	final Message val$resultMsg;

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// Uses the same lock as the other new-window handler, so only one of them consumes the
		// message.
		synchronized (this.val$resultMsg) {
			if (Tab.getPopupDialog(this.$outer.this$0) != null) {
				Tab.setPopupDialog(this.$outer.this$0, null);
				this.val$resultMsg.sendToTarget();
			}
		}
	}
}
