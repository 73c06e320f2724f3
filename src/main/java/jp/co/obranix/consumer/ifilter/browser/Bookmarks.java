/*
 * Stores, finds, edits and removes bookmarks as rows of the table at UrlConfig.bookmarksUri
 * through a ContentResolver, where one row can be a history entry and a bookmark at once. The
 * bookmark column tells rows apart: 0 is a plain history row, 1 a user bookmark, and 2000 to 2999
 * a distribution bookmark, selected by the LIKE '2___' patterns. Both add methods first look the
 * url up with BrowserFunc.getVisitedLike and convert an unbookmarked history row in place rather
 * than inserting another. Each method that uses a cursor closes it in finally and catches only
 * IllegalStateException; other exceptions propagate.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import app.device.UrlConfig;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

public class Bookmarks {

    private static final String LOGTAG = "Bookmarks";

    /**
     * Encodes a bitmap as PNG bytes for the favicon and thumbnail columns; PNG is lossless, so the
     * quality argument 100 has no effect, and a null bitmap yields null.
     */
    private static byte[] bitmapToBytes(final Bitmap bm) {
        if (bm == null) {
            return null;
        } else {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, os);
            return os.toByteArray();
        }
    }

    /**
     * Add an entry to the database.
     *
     * @param context   The Context.
     * @param cr        The ContentResolver.
     * @param url       The url of the site to be added.
     * @param title     The title of the site to be added.
     * @param favicon   The favicon of the site to be added.
     * @param thumbnail The thumbnail of the site to be added.
     */
    public static void addBookmark(
            final Context context, final ContentResolver cr,
            final String url, final String title,
            final Bitmap favicon, final Bitmap thumbnail
    ) {
        // Set on every path that reaches the toast: already-exists, saved, or not-saved when the
        // provider throws IllegalStateException.
        int message;
        Cursor c = null;
        try {

            long current = new Date().getTime();
            ContentValues map = new ContentValues();
            // Columns are read by position here and below: 0 is the row id, 1 the url, 2 the visit
            // count, 3 the date, 4 the bookmark flag, 5 the title and 6 the favicon, so the
            // projections behind these cursors must keep that order.
            c = BrowserFunc.getVisitedLike(cr, url);
            // A history entry for the url exists that is not yet a bookmark.
            boolean exist = (c.moveToFirst() && c.getInt(4) == 0);
            // Reached when there are no rows or the first row is already a bookmark; then a row
            // with the same title counts as the existing bookmark and only its created time is
            // refreshed.
            if (!exist) {
                int count = c.getCount();
                boolean duplicate = false;
                // title must not be null, since title.equals would throw NullPointerException,
                // which is not caught here.
                for (int i = 0; i < count; i++) {
                    c.moveToPosition(i);
                    // A row stored without a title never matches.
                    if (title.equals(c.getString(5))) {
                        duplicate = true;
                        // 存在するブックマークの更新
                        map.put("created", current);
                        cr.update(UrlConfig.bookmarksUri, map, "_id = " + c.getInt(0), null);
                        break;
                    }
                }
                if (duplicate) {
                    message = R.string.bookmark_already_exist;
                } else {
                    // No bookmark with this title exists, add a new one.
                    map.put("title", title);
                    map.put("url", url);
                    map.put("created", current);
                    map.put("bookmark", 1);
                    map.put("date", 0);
                    if (favicon != null) {
                        map.put("favicon", bitmapToBytes(favicon));
                    }
                    map.put("thumbnail", bitmapToBytes(thumbnail));
                    int visits = 0;
                    // With no match the loop has left the cursor on its last row, so visits comes
                    // from that row; for example with two rows visited 4 and 7 times, the new row
                    // gets 7 + 3 = 10.
                    if (0 < count) {
                        visits = c.getInt(2);
                    }
                    map.put("visits", visits + 3);
                    cr.insert(UrlConfig.bookmarksUri, map);
                    message = R.string.bookmark_saved;
                }
            } else {
                // Turn the existing history entry into a bookmark.
                map.put("created", current);
                map.put("title", title);
                map.put("bookmark", 1);
                if (favicon != null) {
                    map.put("favicon", bitmapToBytes(favicon));
                }
                // A null thumbnail overwrites the stored one with null, while a null favicon
                // leaves the stored favicon untouched; the url is not put, so the row keeps its
                // stored spelling.
                map.put("thumbnail", bitmapToBytes(thumbnail));
                cr.update(UrlConfig.bookmarksUri, map, "_id = " + c.getInt(0), null);
                message = R.string.bookmark_saved;
            }
        } catch (IllegalStateException e) {
            message = R.string.bookmark_not_saved;
            Log.e(LOGTAG, "addBookmark", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Add an entry to the database for distribution.
     *
     * @param cr         The ContentResolver.
     * @param url        The url of the site to be saved.
     * @param title      The title of the site to be saved.
     * @param bookmarkId The index of the distribution bookmark (0-999).
     */
    public static void addDistBookmark(
            final ContentResolver cr, final String url, final String title,
            final int bookmarkId
    ) {
        // Keeping the index within 0..999 keeps the stored value bookmarkId + 2000 at four digits
        // starting with 2, the form the LIKE '2___' selections match; 5 is stored as 2005, while
        // 1000 would give 3000 and never be found or removed by them.
        if (bookmarkId < 0 || 999 < bookmarkId) {
            Log.e(LOGTAG, "Over the range of distribution bookmark index set.");
            return;
        }

        Cursor c = null;
        try {
            ContentValues map = new ContentValues();
            c = BrowserFunc.getVisitedLike(cr, url);
            // Same test as in addBookmark, but when the first row is already a bookmark a new row
            // is inserted without any title check, so repeated calls for one url add further rows.
            boolean exist = (c.moveToFirst() && c.getInt(4) == 0);
            if (!exist) {
                int count = c.getCount();
                map.put("title", title);
                map.put("url", url);
                map.put("bookmark", bookmarkId + 2000);
                map.put("date", 0);
                int visits = 0;
                if (0 < count) {
                    // The cursor is still on the first row after moveToFirst, so visits comes from
                    // it, unlike addBookmark, which reads the row its loop stopped on.
                    visits = c.getInt(2);
                }
                map.put("visits", visits + 3);
                cr.insert(UrlConfig.bookmarksUri, map);
            } else {
                map.put("title", title);
                map.put("bookmark", bookmarkId + 2000);
                cr.update(UrlConfig.bookmarksUri, map, "_id = " + c.getInt(0), null);
            }
        } catch (IllegalStateException e) {
            Log.e(LOGTAG, "addDistBookmark", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * 配信ブックマークのレコードをすべて削除する.
     *
     * @param cr ContentResolver
     */
    public static void removeAllDistBookmarks(final ContentResolver cr) {
        // Each underscore in LIKE matches exactly one character, so this deletes rows whose
        // bookmark value is four characters starting with 2, the range addDistBookmark writes;
        // rows with 0 or 1 stay.
        cr.delete(UrlConfig.bookmarksUri, "bookmark LIKE '2___'", null);
    }

    static Bundle getBookmark(
            final ContentResolver cr, final String url,
            final String name
    ) {
        Cursor c = null;
        try {
            // A null name matches on url alone; either way rows come ordered by visits DESC and
            // only the first, most visited, is used, and bookmark = '1' excludes distribution
            // bookmarks.
            if (name == null) {
                c = cr.query(UrlConfig.bookmarksUri, BrowserFunc.HISTORY_PROJECTION,
                        "url = ? AND bookmark = '1'",
                        new String[]{url}, "visits DESC");
            } else {
                c = cr.query(UrlConfig.bookmarksUri, BrowserFunc.HISTORY_PROJECTION,
                        "url = ? AND title = ? AND bookmark = '1'",
                        new String[]{url, name}, "visits DESC");
            }

            // No match returns an empty Bundle; null comes back only after an
            // IllegalStateException, so callers see both. The id key is what updateBookmark uses
            // to find the row again.
            Bundle bundle = new Bundle();
            if (c.moveToFirst()) {
                bundle.putString("title", c.getString(5));
                bundle.putString("url", url);
                byte[] bData = c.getBlob(6);
                if (bData != null) {
                    bundle.putParcelable("favicon",
                            BitmapFactory.decodeByteArray(bData, 0, bData.length));
                }
                bundle.putInt("id", c.getInt(0));
            }
            return bundle;
        } catch (IllegalStateException e) {
            Log.e(LOGTAG, "getBookmark", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    static boolean isBookMarked(final ContentResolver cr, final String url) {
        Cursor c = null;
        String tempUrl = AppUtil.stripTrailingSlash(url);
        try {
            // Matches the url as given and the form returned by AppUtil.stripTrailingSlash, and
            // accepts any non-zero bookmark value, so distribution bookmarks count as bookmarked
            // too.
            c = cr.query(UrlConfig.bookmarksUri, new String[]{"url"},
                    "(url = ? OR url = ?) AND bookmark != '0'",
                    new String[]{url, tempUrl},
                    null);
            return c.getCount() > 0;
        } catch (IllegalStateException e) {
            Log.e(LOGTAG, "isBookMarked", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * 配信データとブックマークデータのURLが一致するかチェックする.
     *
     * @param cr  ContentResolver
     * @param url String
     * @return 一致する場合:true  一致しない場合:false
     */
    static boolean isDistBookmarkUrl(final ContentResolver cr, final String url) {
        Cursor c = null;
        String tempUrl = AppUtil.stripTrailingSlash(url);
        try {
            // Same two url forms as isBookMarked, limited to the four-digit values starting with 2
            // that addDistBookmark writes.
            c = cr.query(UrlConfig.bookmarksUri, new String[]{"url", "bookmark"},
                    "(url = ? OR url = ?) AND bookmark LIKE '2___'",
                    new String[]{url, tempUrl}, null);
            return c.getCount() > 0;
        } catch (IllegalStateException e) {
            Log.e(LOGTAG, "isDistBookMark", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    static void updateBookmark(
            final ContentResolver cr,
            final Bundle b
    ) {
        Cursor c = null;
        try {
            // b must hold non-null url and title strings, since both are compared with equals; a
            // missing id reads as 0.
            int id = b.getInt("id");
            c = cr.query(UrlConfig.bookmarksUri, BrowserFunc.HISTORY_PROJECTION,
                    "_id = " + id, null, null);
            if (c.moveToFirst()) {
                String oldTitle = c.getString(5);
                String oldUrl = c.getString(1);
                // visits and date come from the row before it is changed, because the history
                // update after the write needs the old url, title and date.
                int visits = c.getInt(2);
                long date = c.getLong(3);
                ContentValues map = new ContentValues();
                String url = b.getString("url");
                if (!url.equals(oldUrl)) {
                    map.put("url", url);
                    // reset the visits when the URL has been edited
                    if (visits > 0) {
                        map.put("visits", 0);
                    }
                }
                String title = b.getString("title");
                if (!title.equals(oldTitle)) {
                    map.put("title", title);
                }
                if (b.getBoolean("invalidateThumbnail")) {
                    // An empty byte array, not null, is written to drop the thumbnail.
                    map.put("thumbnail", new byte[0]);
                }

                if (map.size() > 0) {
                    int updated = cr.update(UrlConfig.bookmarksUri, map, "_id = " + id, null);
                    if (updated != -1 && !url.equals(oldUrl) && visits > 0) {
                        // if the history contained the old url, update it
                        BrowserFunc.updateVisitedHistory(cr, oldUrl, oldTitle, date, true);
                    }
                }
            }
        } catch (IllegalStateException e) {
            Log.e(LOGTAG, "updateBookmark", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * 受け付ける URL スキームか.
     *
     * @param url チェックする URL
     * @return true if the URL is http or https, false otherwise.
     */
    public static boolean urlHasAcceptableScheme(String url) {
        return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
    }

    /**
     * ブックマークを削除する.
     *
     * @param context   Context
     * @param cr        ContentResolver
     * @param inputUrl  URL
     * @param name      タイトル
     */
    public static void removeFromBookmarks(final Context context,
                                           final ContentResolver cr,
                                           final String inputUrl,
                                           final String name) {
        Cursor c = null;
        try {
            // bookmark == 1 limits removal to user bookmarks; distribution bookmarks are removed
            // only through removeAllDistBookmarks.
            c = cr.query(UrlConfig.bookmarksUri, BrowserFunc.HISTORY_PROJECTION,
                    "url = ? AND title = ? AND bookmark == 1",
                    new String[]{inputUrl, name}, null);
            // 先頭の 1 件のみを対象とする.
            if (c.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(UrlConfig.bookmarksUri, c.getInt(0));
                // A row never visited is deleted outright; a visited row is kept with its bookmark
                // flag set to 0, so its visit count survives as a history entry.
                if (c.getInt(2) == 0) {
                    cr.delete(uri, null, null);
                } else {
                    ContentValues values = new ContentValues();
                    values.put("bookmark", 0);
                    try {
                        cr.update(uri, values, null, null);
                    } catch (IllegalStateException e) {
                        // An update failure is only logged here, so the removal toast below is
                        // still shown.
                        Log.e("removeFromBookmarks", "no database!");
                    }
                }
                if (context != null) {
                    Toast.makeText(context, R.string.removed_from_bookmarks, Toast.LENGTH_LONG).show();
                }
            }
        } catch (IllegalStateException e) {
            Log.e(LOGTAG, "removeFromBookmarks", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

}
