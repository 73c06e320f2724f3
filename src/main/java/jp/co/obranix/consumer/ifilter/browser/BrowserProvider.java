/*
 * Runs each content-provider call directly against the single "bookmarks" table in "browser.db".
 * The helper opens or creates the database on first use. where() narrows any "bookmarks/<id>" URI
 * to that row before the query, update or delete runs.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The browser's bookmarks and history (UrlConfig.bookmarksUri): one table "bookmarks" where a row
 * is history (bookmark 0), a user bookmark (1) or a distributed bookmark (2000-2999).
 * "bookmarks/<id>" addresses one row.
 */
public class BrowserProvider extends ContentProvider {
    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), "browser.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Columns left out of an insert take their defaults, so a row saved without a date
                // keeps date 0 and stays out of the history page's "date > 0" list.
                db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT,"
                        + " visits INTEGER DEFAULT 0, date LONG DEFAULT 0, created LONG DEFAULT 0, bookmark INTEGER DEFAULT 0,"
                        + " favicon BLOB, thumbnail BLOB, touch_icon BLOB)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Adds the row id of a "bookmarks/<id>" URI to the selection. */
    private static String where(Uri uri, String selection) {
        // A bare table URI such as "bookmarks" has one path segment, so the caller's selection is
        // used unchanged.
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String id = "_id = " + ContentUris.parseId(uri);
        // For "bookmarks/7" with "(url = ? OR url = ?) AND bookmark != 0", this gives "_id = 7 AND
        // ((url = ? OR url = ?) AND bookmark != 0)". The parentheses stop an OR from escaping the
        // id test.
        return selection == null ? id : id + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mOpenHelper.getReadableDatabase().query("bookmarks", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row can't be added, so the returned URI then
        // ends in -1.
        return ContentUris.withAppendedId(uri, mOpenHelper.getWritableDatabase().insert("bookmarks", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mOpenHelper.getWritableDatabase().update("bookmarks", values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mOpenHelper.getWritableDatabase().delete("bookmarks", where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
