/*
 * Sends a cancel request to a server in the background while ProgressTask shows its dialog texts,
 * then updates the calling BlockActivity. doInBackground posts the payload and, on success,
 * records the time in default shared preferences. onPostExecute then receives that result.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.content.Context;

import androidx.preference.PreferenceManager;

import variant.BuildVariant;
import app.sync.HttpClient;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.util.ProgressTask;

class CancelRequestTask extends ProgressTask {
	private String serverUrl;
	private String payload;

	public CancelRequestTask(Context context,String url,String data) {
		super(context,
			context.getText(R.string.update_applist_dialog),
			BuildVariant.isVariantB() ? null : context.getText(R.string.block_activity_block_off_send),
			context.getText(R.string.network_error));
		this.serverUrl = url;
		this.payload = data;
	}

	@Override
	protected Boolean doInBackground(Integer... params) {
		HttpClient client = new HttpClient(serverUrl);
		// The payload is form-encoded by BlockActivity, so it is plain ASCII.
		client.post(payload.getBytes());
		byte[] resp = client.getResponse();
		// Success means a non-empty response whose first byte is the character '0'; a null or
		// empty response counts as failure.
		boolean success = resp != null && resp.length > 0 && resp[0] == '0';
		if (success) {
			android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			android.content.SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("app_cancel_request_time",System.currentTimeMillis());
			editor.apply();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		super.onPostExecute(success);
		// Only a BlockActivity context is updated. The view receives the failure flag, and variant
		// B also shows the cancel request layout on success.
		if (mContext instanceof BlockActivity) {
			((BlockActivity)mContext).updateOffRequestView(!success);
			if (BuildVariant.isVariantB() && success) {
				((BlockActivity)mContext).showCancelRequestLayout();
			}
		}
	}
}
