/*
 * Reads the visited-history URLs through the activity's content resolver off the main thread, then
 * hands the array to the callback, which AsyncTask runs on the main thread once the query
 * finishes.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.os.AsyncTask;
import android.webkit.ValueCallback;

/**
 * 履歴を取得するクラスクラス
 */
class GetVisitedHistoryTask extends AsyncTask<Void, Void, String[]> {

	GetVisitedHistoryTask(final TabWebChromeClient webChromeClient,
			final ValueCallback callback) {
		this.client = webChromeClient;
		this.callback = callback;
	}

	final TabWebChromeClient client;
	final ValueCallback callback;


	@Override
	public String[] doInBackground(final Void... params) {
		return BrowserFunc.getVisitedHistory(Tab.getActivity(this.client.tab)
				.getContentResolver());
	}

	@Override
	public void onPostExecute(final String[] result) {
		// The callback is a raw type, so it takes the String array unchecked.
		this.callback.onReceiveValue(result);
	}
}
