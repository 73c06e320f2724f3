/*
 * Keeps per-download request details in one SQLite table keyed by download id, through a nested
 * SQLiteOpenHelper. getValues, replace and delete each lock the helper, open the database, run one
 * query or write, and close it again. Calls on the same store from different threads therefore run
 * one at a time. replace upserts whole rows, getValues reads a row back into ContentValues, and
 * delete removes one row or all of them.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.NotImplementedError;

public final class DownloadStore {
    private DownloadStore.DownloadDbHelper helper;

    /**
     * Returns null when no row has this id. Columns are read by position in the same order as the
     * projection, so reordering one list means changing the other; total_bytes is read as an int.
     */
    public final ContentValues getValues(final long downloadId) {
        synchronized (helper) {
            ContentValues values = null;
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cur = db.query(DownloadDbHelper.table_name,
                    new String[] {"uri", "mimetype", "visibility","hint","referer","cookiedata","useragent","authorization","total_bytes"},
                    DownloadDbHelper._ID + " = ?",
                    new String[] {String.valueOf(downloadId)},
                    null, null, null);
            if (cur.moveToFirst()) {
                values = new ContentValues();
                values.put("uri", cur.getString(0));
                values.put("mimetype", cur.getString(1));
                values.put("visibility", cur.getInt(2));
                values.put("hint", cur.getString(3));
                values.put("referer", cur.getString(4));
                values.put("cookiedata", cur.getString(5));
                values.put("useragent", cur.getString(6));
                values.put("authorization", cur.getString(7));
                values.put("total_bytes", cur.getInt(8));
            }
            cur.close();
            db.close();
            return values;
        }
    }

    public final void replace(final long downloadId, final ContentValues values) {
        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            // Writes the id into the caller's ContentValues object. replaceOrThrow removes any row
            // with the same primary key before inserting, so columns missing from values become
            // null instead of keeping their old contents.
            values.put(DownloadDbHelper._ID, downloadId);
            try {
                db.replaceOrThrow(DownloadDbHelper.table_name, null, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
    }

    /**
     * A null id deletes every row; the return value is the number of rows removed.
     */
    public final int delete(final Long downloadId) {
        int deleteCount = 0;
        synchronized (helper)
        {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            if(downloadId != null)
                deleteCount = db.delete(DownloadDbHelper.table_name, DownloadDbHelper._ID + " = ?", new String[]{downloadId.toString()});
            else
                deleteCount = db.delete(DownloadDbHelper.table_name, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
        }
        return deleteCount;
    }

    public DownloadStore(Context context)
    {
        helper = new DownloadDbHelper(context);
    }

    public static final class DownloadDbHelper extends SQLiteOpenHelper {
        /**
         * Database file name and schema version passed to SQLiteOpenHelper; raising the version
         * makes onUpgrade run on existing installs.
         */
        private static final String name = "DOWNLOAD_DB";
        private static final int version = 1;

        private static final String table_name = "download_t";
        private static final String _ID = "_id";
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The INTEGER PRIMARY KEY column is an alias for SQLite's rowid, which is what replace
            // keys its upsert on.
            if (db != null)
                db.execSQL("CREATE TABLE " + table_name + "("
                        + _ID + " INTEGER PRIMARY KEY, "
                        + "uri TEXT, "
                        + "mimetype TEXT, "
                        + "visibility INTEGER, "
                        + "hint TEXT,"
                        + "referer TEXT, "
                        + "cookiedata TEXT, "
                        + "useragent TEXT, "
                        + "authorization TEXT, "
                        + "total_bytes INTEGER"
                        + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            throw new NotImplementedError("An operation is not implemented: " + "Not yet implemented");
        }

        public DownloadDbHelper(Context context) { super(context, name, null, version); }
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public static final DownloadStore.Companion Companion = new DownloadStore.Companion();
}
