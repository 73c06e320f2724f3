/*
 * Popup dialog button that opens the requested window. It clears the popup dialog, closes the
 * active tabs page if one is shown, and asks the chrome client to create the window with the
 * captured flag and message.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.DialogInterface;
import android.os.Message;

class Tab$4$3 implements DialogInterface.OnClickListener {
	Tab$4$3(final Tab$4 webChromeClient,
			final Message val$resultMsg, final boolean val$dialog) {
		this.$outer = webChromeClient;
		this.val$resultMsg = val$resultMsg;
		this.val$dialog = val$dialog;
	}

	final Tab$4 $outer;
	final Message val$resultMsg;
	final boolean val$dialog;

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// Locking on the message and clearing the popup dialog first means only the first button
		// handler to run acts. Any later one finds the dialog null and does nothing.
		synchronized (this.val$resultMsg) {
			if (Tab.getPopupDialog(this.$outer.this$0) != null) {
				Tab.setPopupDialog(this.$outer.this$0, null);
				if (Tab.getActivity(this.$outer.this$0).mActiveTabsPage != null) {
					// Called with false, and only when mActiveTabsPage is non-null.
					Tab.getActivity(this.$outer.this$0).removeActiveTabPage(false);
				}
				Tab$4.callCreateWindow(this.$outer,
						this.val$dialog, this.val$resultMsg);
			}
		}
	}
}
