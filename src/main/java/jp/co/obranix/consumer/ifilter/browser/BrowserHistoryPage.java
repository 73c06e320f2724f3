package jp.co.obranix.consumer.ifilter.browser;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import app.device.UrlConfig;

/**
 * The browsing history: the rows of the app's provider that have a visit date, newest first, each
 * shown as a HistoryItem whose star bookmarks the page. Tapping a row opens it in the browser.
 */
public class BrowserHistoryPage extends ListActivity {
    private CursorAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new CursorAdapter(this, null, 0) {
            @Override
            public View newView(Context context, Cursor c, ViewGroup parent) {
                return new HistoryItem(context);
            }

            @Override
            public void bindView(View view, Context context, Cursor c) {
                // Columns follow BrowserFunc.HISTORY_PROJECTION: 1 url, 4 bookmark, 5 title.
                HistoryItem item = (HistoryItem) view;
                item.mUrl = c.getString(1);
                item.mTitle = c.getString(5);
                item.mTextView.setText(item.mTitle);
                item.mUrlText.setText(item.mUrl);
                item.setIsBookmark(c.getInt(4) != 0);
            }
        };
        setListAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onDestroy() {
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    /** Bookmark-only rows are stored with date 0, so they are left out. */
    private void refresh() {
        mAdapter.changeCursor(getContentResolver().query(UrlConfig.bookmarksUri,
                BrowserFunc.HISTORY_PROJECTION, "date > 0", null, "date DESC"));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((HistoryItem) v).mUrl), this,
                BrowserActivity.class));
        finish();
    }

    /** The star of a row was checked; every row of the url shows the new state after the refresh. */
    void addBookmark(String url, String title) {
        Bookmarks.addBookmark(this, getContentResolver(), url, title, null, null);
        refresh();
    }

    /** The star of a bookmarked row was unchecked: the bookmark's edit page opens instead. */
    void editBookmark(String url, String title) {
        Intent intent = new Intent(this, AddBookmarkPage.class);
        intent.putExtra("bookmark", Bookmarks.getBookmark(getContentResolver(), url, title));
        startActivity(intent);
    }
}
