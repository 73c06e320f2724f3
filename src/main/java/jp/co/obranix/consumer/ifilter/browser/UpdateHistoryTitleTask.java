/*
 * In the background, finds a non-bookmark history row whose URL ends with the page URL and writes
 * the tab's current title into that row.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import app.device.UrlConfig;

class UpdateHistoryTitleTask extends AsyncTask<Void, Void, Void> {
	UpdateHistoryTitleTask(final TabWebChromeClient webChromeClient,
			final String pageUrl) {
		this.client = webChromeClient;
		this.pageUrl = pageUrl;
	}

	final TabWebChromeClient client;
	final String pageUrl;

	@Override
	protected Void doInBackground(final Void... params) {
		Cursor cursor = null;
		try {

			String key = this.pageUrl;
			// 先頭の "http://www." または "http" を除き、後方一致で検索する
			if (key.startsWith("http://www.")) {
				key = key.substring(11);
			} else if (key.startsWith("http://")) {
				key = key.substring(4);
			}

			// LIKE のワイルドカード文字をエスケープ
			final String escapeChar = "\\";
			// Backslashes are doubled first; doing it after the next two lines would double the
			// escapes they add.
			key = key.replace(escapeChar, escapeChar + escapeChar);
			key = key.replace("%", escapeChar + "%");
			key = key.replace("_", escapeChar + "_");

			// 対象URLの履歴を取得
			final ContentResolver resolver = Tab.getActivity(this.client.tab)
					.getContentResolver();
			final String filterQry = "url" + " LIKE ? ESCAPE '"
					+ escapeChar + "' AND bookmark = 0";
			// The leading % makes this a suffix match, so https and www forms of a stored URL
			// match too.
			final String[] selection = { "%" + key };
			cursor = resolver.query(UrlConfig.bookmarksUri, new String[] {
					"_id" }, filterQry, selection, null);
			// Only the first matching row is updated.
			if (cursor.moveToFirst()) {
				final ContentValues cv = new ContentValues();
				cv.put("title", this.client.tab.getTitle());
				final String where = "_id" + " = ?";
				final String[] selectionArgs = { Integer.valueOf(
						cursor.getInt(0)).toString() };
				resolver.update(UrlConfig.bookmarksUri, cv, where,
						selectionArgs);
			}
		} catch (final Exception e) {
			// A failure, including a null cursor, is only logged.
			Log.e("Tab", "Tab onReceived title", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
