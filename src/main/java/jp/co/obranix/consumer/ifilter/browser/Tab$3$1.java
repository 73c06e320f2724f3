/*
 * Records a page visit off the UI thread. doInBackground passes the tab activity's content
 * resolver, the new URL, the tab's current title and the current time in milliseconds to
 * BrowserFunc.updateVisitedHistory.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.os.AsyncTask;

import java.util.Date;

/**
 * 閲覧履歴を更新するクラスクラス
 */
class Tab$3$1 extends AsyncTask<Void, Void, Void> {
	Tab$3$1(final Tab$3 webViewClient,
			final String newUrl) {
		this.$outer = webViewClient;
		this.newUrl = newUrl;
	}

	final Tab$3 $outer;

	final String newUrl;

	@Override
	protected Void doInBackground(final Void... params) {
		BrowserFunc.updateVisitedHistory(Tab.getActivity(this.$outer.this$0)
				.getContentResolver(), this.newUrl,
				this.$outer.this$0.getTitle(), new Date().getTime(), true);
		return null;
	}
}
