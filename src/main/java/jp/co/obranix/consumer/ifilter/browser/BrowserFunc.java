package jp.co.obranix.consumer.ifilter.browser;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.webkit.URLUtil;

import app.device.UrlConfig;

/**
 * History helpers over the app's bookmarks/history provider (UrlConfig.bookmarksUri).
 */
public class BrowserFunc {
    /** Columns 0 _id, 1 url, 2 visits, 3 date, 4 bookmark, 5 title, 6 favicon. */
    public static final String[] HISTORY_PROJECTION = {"_id", "url", "visits", "date", "bookmark", "title", "favicon"};

    /** Pages other than http and https are kept out of history. */
    public static boolean IsExclusionURLHistory(String url) {
        return !URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url);
    }

    /** Rows for the URL with or without "www.", and for a plain http URL also without its scheme. */
    static Cursor getVisitedLike(ContentResolver cr, String url) {
        boolean secure = url.startsWith("https://");
        String host = url.replaceFirst("^https?://", "").replaceFirst("^www\\.", "");
        String[] args = secure ? new String[] {"https://" + host, "https://www." + host}
                : new String[] {host, "www." + host, "http://" + host, "http://www." + host};
        StringBuilder where = new StringBuilder("url = ?");
        for (int i = 1; i < args.length; i++) {
            where.append(" OR url = ?");
        }
        return cr.query(UrlConfig.bookmarksUri, HISTORY_PROJECTION, where.toString(), args, null);
    }

    /** Counts a visit (real) at date with the title, adding a history row for a new URL. */
    static void updateVisitedHistory(ContentResolver cr, String url, String title, long date, boolean real) {
        Cursor c = getVisitedLike(cr, url);
        try {
            ContentValues values = new ContentValues();
            values.put("date", date);
            values.put("title", title == null ? url : title);
            if (c.moveToFirst()) {
                values.put("visits", c.getInt(2) + (real ? 1 : 0));
                cr.update(UrlConfig.bookmarksUri, values, "_id = ?", new String[] {c.getString(0)});
            } else {
                values.put("url", url);
                values.put("visits", real ? 1 : 0);
                values.put("bookmark", 0);
                cr.insert(UrlConfig.bookmarksUri, values);
            }
        } finally {
            c.close();
        }
    }

    /** The URLs of every visited page, for the WebView's visited-link colouring. */
    static String[] getVisitedHistory(ContentResolver cr) {
        try (Cursor c = cr.query(UrlConfig.bookmarksUri, new String[] {"url"}, "visits > 0", null, null)) {
            String[] urls = new String[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                urls[i] = c.getString(0);
            }
            return urls;
        }
    }
}
