package jp.co.obranix.consumer.ifilter.browser;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import app.device.UrlConfig;

/**
 * Stores page images (favicon, touch icon, thumbnail) on the bookmarks of a page.
 */
class BrowserBookmarksAdapter {

    static void updateBookmarkFavicon(ContentResolver cr, String originalUrl, String url, Bitmap favicon) {
        updateBookmarkImage(cr, originalUrl, url, "favicon", favicon);
    }

    /** Sets the column on every bookmark (not plain history) whose URL is url or originalUrl. */
    static void updateBookmarkImage(ContentResolver cr, String originalUrl, String url, String column, Bitmap image) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, os);
        ContentValues values = new ContentValues();
        values.put(column, os.toByteArray());
        cr.update(UrlConfig.bookmarksUri, values, "(url = ? OR url = ?) AND bookmark != 0",
                new String[] {originalUrl == null ? url : originalUrl, url});
    }
}
