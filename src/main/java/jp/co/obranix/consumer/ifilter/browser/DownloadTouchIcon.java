package jp.co.obranix.consumer.ifilter.browser;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a page's touch icon and stores it on the page's bookmarks. The page URLs are taken
 * when the task is made, so a later page in the same view is not affected.
 */
class DownloadTouchIcon extends AsyncTask<String, Void, Void> {
    private final ContentResolver mContentResolver;
    private final String mOriginalUrl;
    private final String mUrl;
    Tab mTab;

    DownloadTouchIcon(Tab tab, ContentResolver cr, WebView view) {
        mTab = tab;
        mContentResolver = cr;
        mOriginalUrl = view.getOriginalUrl();
        mUrl = view.getUrl();
    }

    @Override
    protected Void doInBackground(String... urls) {
        try (InputStream in = new URL(urls[0]).openStream()) {
            Bitmap icon = BitmapFactory.decodeStream(in);
            if (icon != null && mUrl != null && !isCancelled()) {
                BrowserBookmarksAdapter.updateBookmarkImage(mContentResolver, mOriginalUrl, mUrl, "touch_icon", icon);
            }
        } catch (IOException e) {
            Log.w("DownloadTouchIcon", "doInBackground", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mTab != null) {
            mTab.mTouchIconLoader = null;
        }
    }
}
