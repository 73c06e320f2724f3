/*
 * Refreshes rating data in the background under the progress messages ProgressTask shows.
 * doInBackground calls updateRating(true), then sends a request with every version line set to 0,
 * adding d_contents_update_time when the token status is 1.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.Context;

import androidx.preference.DialogPreference;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.ProgressTask;

public class RatingTask extends ProgressTask {

	/**
	 * Null with the one-argument constructor. Otherwise onPostExecute calls the preference's
	 * change listener with null on success and re-enables the preference on failure.
	 */
	private DialogPreference preference;

	public RatingTask(Context context) {
		super(context, context.getText(R.string.now_rating_exec_progress),
				context.getText(R.string.success), context.getText(R.string.network_error));
	}

	public RatingTask(Context context, DialogPreference preference) {
		this(context);
		this.preference = preference;
	}

	@Override
	protected Boolean doInBackground(Integer... params) {

		new Rating().updateRating(true);

		String lines = "filter_version_m:0\r\n" +
				"common_version_m:0\r\n" +
				"bookmark_version_m:0\r\n" +
				"except_authority_version:0\r\n";

		if (AppUtil.getTokenStatus() == 1) {
			lines += "d_contents_update_time:0\r\n";
		}

		return new Rating().requestRating(null, lines);
	}

	@Override
	protected void onPostExecute(Boolean success) {
		super.onPostExecute(success);
		if (preference == null) {
			return;
		}
		if (success) {
			preference.callChangeListener(null);
		} else {
			preference.setEnabled(true);
		}
	}

}
