/*
 * Reads the visited-history list in the background through BrowserFunc.getVisitedHistory and the
 * tab activity's content resolver. onPostExecute, which AsyncTask runs on the UI thread, then
 * hands the array to the callback.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.os.AsyncTask;
import android.webkit.ValueCallback;

/**
 * 履歴を取得するクラスクラス
 */
class Tab$4$18 extends AsyncTask<Void, Void, String[]> {

	Tab$4$18(final Tab$4 webChromeClient,
			final ValueCallback callback) {
		this.$outer = webChromeClient;
		this.val$callback = callback;
	}

	final Tab$4 $outer;
	final ValueCallback val$callback;


	@Override
	public String[] doInBackground(final Void... params) {
		return BrowserFunc.getVisitedHistory(Tab.getActivity(this.$outer.this$0)
				.getContentResolver());
	}

	@Override
	public void onPostExecute(final String[] result) {
		// The raw ValueCallback receives the array unchecked, so a null result is passed on as it
		// is.
		this.val$callback.onReceiveValue(result);
	}
}
