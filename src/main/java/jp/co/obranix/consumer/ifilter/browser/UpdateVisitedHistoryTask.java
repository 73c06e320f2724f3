/*
 * Records a visit to the new URL in history off the main thread, with the tab's title and the
 * current time in milliseconds.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.os.AsyncTask;

import java.util.Date;

/**
 * 閲覧履歴を更新するクラスクラス
 */
class UpdateVisitedHistoryTask extends AsyncTask<Void, Void, Void> {
	UpdateVisitedHistoryTask(final TabWebViewClient webViewClient,
			final String newUrl) {
		this.client = webViewClient;
		this.newUrl = newUrl;
	}

	final TabWebViewClient client;

	final String newUrl;

	@Override
	protected Void doInBackground(final Void... params) {
		// The title is read from the tab when the task runs, not when it was created.
		BrowserFunc.updateVisitedHistory(Tab.getActivity(this.client.tab)
				.getContentResolver(), this.newUrl,
				this.client.tab.getTitle(), new Date().getTime(), true);
		return null;
	}
}
