/*
 * Keeps a local SQLite table of installed packages, each holding a name, a type, a flag word built
 * from requested permissions, a category blob and an agreement bit, and serves lookups from it
 * through a per-package cache. syncInstalledApps reads the package manager through
 * loadInstalledApps and computePermissionFlags, then inserts, updates or deletes rows to match.
 * updateFromJson writes type and category data from a JSON array, and the agreement methods set or
 * clear the agreement bit. All database access is serialized on dbHelper and all cache access on
 * the cache map. Every write that changes rows clears or patches the cache so that findApp does
 * not return stale rules.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.device.AppState;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import debug.DebugConfig;
import variant.BuildVariant;

/**
 * The methods never hold the dbHelper lock and the cache lock at the same time: findApp and each
 * writer take one and release it before taking the other, so they cannot deadlock against each
 * other.
 */
class AppDatabase {

    /**
     * Besides opening the database, this object is the monitor that every query and write below
     * synchronizes on, and each method opens and closes its own database handle inside that lock.
     */
    private DbHelper dbHelper;

    /**
     * Cached, mapping from package name to BlockRule.
     */
    private HashMap cache;

    /**
     *
     * @param context context
     */
    AppDatabase(Context context) {
        dbHelper = new DbHelper(context);
        // Maps package name to the BlockRule last read from the table; only found rows are stored,
        // and writers empty it or patch entries after changing rows.
        cache = new HashMap(100);
    }

    private class DbHelper extends SQLiteOpenHelper {


        private static final String DB_NAME = "application.db";

        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, so
         * databases at version 1 or 2 pass through the branches below.
         */
        private static final int DB_VERSION = 3;

        /**
         *
         * @param context context
         */
        public DbHelper(Context context) {
            // No cursor factory is passed, so queries return the platform's default cursors.
            super(context, DB_NAME, null, DB_VERSION);
        }


        /**
         *
         * @param db db
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The category column holds the bytes from BlockRule.setRawBytes/getRawBytes, and
            // permissionAgreed holds 0 or 1, which readers turn into BlockRule.enabled.
            StringBuilder sb = new StringBuilder(); 
            sb.append("CREATE TABLE application_t (");
            sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append(" appid TEXT,");
            sb.append(" name TEXT,");
            sb.append(" type INTEGER,");
            sb.append(" flag INTEGER,");
            sb.append(" category BLOB,");
            sb.append(" permissionAgreed INTEGER");
            sb.append(");");

            db.execSQL(sb.toString());
        }

        /**
         *
         * @param db db
         * @param oldVersion old ver
         * @param newVersion new ver
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            StringBuilder sb;
            
            // Only the exact stored version is tested and oldVersion is never changed, so a
            // database at version 1 runs this branch and not the version 2 branch further down.
            if (oldVersion == 1) {
                // The legacy build discards the old table and its rows, then creates the empty
                // current schema.
                if (BuildVariant.isLegacyBuild()) {
                    db.execSQL("DROP TABLE IF EXISTS application;");
                    onCreate(db);

                } else if (BuildVariant.isModernBuild()) {
                    // The modern build keeps existing rows, renaming the table and adding the
                    // agreement column, which is NULL for those rows until something writes it.
                    db.execSQL("ALTER TABLE application RENAME TO application_t");
                    db.execSQL("ALTER TABLE application_t ADD COLUMN permissionAgreed INTEGER");
                }
            }
            
            // For a version 2 database on the legacy build, the table is rebuilt through a backup
            // copy so that the schema comes from onCreate while every row is kept.
            if (BuildVariant.isLegacyBuild() && oldVersion == 2) {
                sb = new StringBuilder();
                sb.append("ALTER TABLE application_t RENAME");
                sb.append(" TO application_t_back");
                db.execSQL(sb.toString());

                // Runs after the rename so that the name application_t is free for the new table.
                onCreate(db);

                sb = new StringBuilder();
                // Copies all columns, _id included, so row ids stay the same across the rebuild.
                sb.append("INSERT INTO application_t");
                sb.append("(_id, appid, name, type, flag, category,");
                sb.append(" permissionAgreed)");
                sb.append(" SELECT _id, appid, name, type, flag, category,");
                sb.append(" permissionAgreed FROM application_t_back;");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                sb.append("DROP TABLE application_t_back;");
                db.execSQL(sb.toString());
            }
        }
        
    }

    /**
     * Load all installed packages & calculate permission flags.
     */
    private synchronized HashMap loadInstalledApps() {
        // Synchronized on this AppDatabase instance, so two calls to syncInstalledApps do not read
        // the package list at the same time.
        final PackageManager pm = AppState.appContext.getPackageManager();
        List<PackageInfo> pkgs;
        try {
            pkgs = pm.getInstalledPackages(PackageManager.GET_SERVICES
                | PackageManager.GET_PERMISSIONS);
        } catch (Exception e) {
            e.printStackTrace();
            // A null result makes syncInstalledApps return -1 without touching the database.
            return null;
        }

        HashMap apps = new HashMap(pkgs.size() - 1);
        // This one package, matched by exact name, is left out of the map, so syncInstalledApps
        // deletes its row if one exists and never inserts one.
        final String gprPackageName = "jp.co.obranix.business.ifilter.gpr";

        // Load from installed packages
        for (PackageInfo pkg: pkgs) {
            if (gprPackageName.equals(pkg.packageName)) {
                continue;
            }

            BlockRule r = new BlockRule();

            // The package name is the map key and the title; the summary is the visible label, or
            // the package name when the label is null or empty.
            r.title = pkg.packageName;
            CharSequence label = pm.getApplicationLabel(pkg.applicationInfo);
            r.summary = label != null ? label.toString() : null;
            if (r.summary == null || r.summary.isEmpty()) {
                r.summary = r.title;
            }
            // Carriage returns and line feeds are removed so the stored name fits on one line.
            r.summary = AppUtil.replaceSubstring(r.summary, "\r", "", true);
            r.summary = AppUtil.replaceSubstring(r.summary, "\n", "", true);
            // Each rule leaves here with title, summary and flags set; mode and enabled are
            // whatever a new BlockRule holds.
            r.flags = computePermissionFlags(pkg);
            apps.put(r.title, r);
        }

        // Browsable packages
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Any package with an activity that resolves a VIEW intent for an http URI gets bit 8
        // added to the flags it already has.
        intent.setData(Uri.parse("http://"));
        List<ResolveInfo> lri = pm.queryIntentActivities(intent,
            PackageManager.MATCH_ALL);
        for (ResolveInfo ri : lri) {
            String packageName = ri.activityInfo.applicationInfo.packageName;
            BlockRule r = (BlockRule) apps.get(packageName);
            if (r != null) {
                // Packages that are not in the map, such as the one skipped above, are ignored
                // here.
                r.flags |= 8L;
                apps.put(packageName, r);
            }
        }

        // Home launchers
        intent = new Intent(Intent.ACTION_MAIN);
        // Packages that resolve a HOME intent, the launchers, get bit 4.
        intent.addCategory(Intent.CATEGORY_HOME);
        lri = pm.queryIntentActivities(intent,
                PackageManager.MATCH_ALL);
        for (ResolveInfo ri : lri) {
            String packageName = ri.activityInfo.applicationInfo.packageName;
            BlockRule r = (BlockRule) apps.get(packageName);
            if (r != null) {
                r.flags |= 4L;
                apps.put(packageName, r);
            }
        }

        return apps;
    }

    /**
     * Calculate permission flags of an application.
     *
     * @param pkg PackageInfo
     * @return Computed permission flags
     * @see android.content.pm.PackageInfo
     */
    private long computePermissionFlags(PackageInfo pkg) {

        long result = 0;
        boolean internetPerm = false;
        boolean tasksPerm = false;
        boolean killProcPerm = false;

        // A null package gives 0 flags, not even the system bit.
        if (pkg == null) {
            return 0;
        }

        // FLAG_SYSTEM has the value 1, so masking with it and comparing with 1 tests just that
        // bit; system apps get 0x10.
        if ((pkg.applicationInfo.flags
                & ApplicationInfo.FLAG_SYSTEM) == 1) {
            result |= 0x10L;
        }

        // With no requested permissions, only the system bit can be set.
        if (pkg.requestedPermissions == null) {
            return result;
        }

        // First pass: permissions with a fixed bit set it at once, and a few only set one of the
        // three local booleans used afterwards. Each handled entry is set to null in the package's
        // own array, so the caller's PackageInfo is changed and the second pass sees only
        // unhandled names.
        for (int i = pkg.requestedPermissions.length - 1; i >= 0; i--) {
            String p = pkg.requestedPermissions[i];

            switch (p) {
                case "android.permission.NFC":
                    internetPerm = true;
                    break;
                case "android.permission.RESTART_PACKAGES":
                    killProcPerm = true;
                    break;
                case "com.android.vending.BILLING":
                    result |= 0x1L;
                    break;
                case "android.permission.PROCESS_OUTGOING_CALLS":
                    result |= 0x200L;
                    break;
                case "android.permission.WRITE_EXTERNAL_STORAGE":
                    result |= 0x100000L;
                    break;
                case "android.permission.WRITE_SOCIAL_STREAM":
                    result |= 0x2000L;
                    break;
                case "android.permission.WRITE_CONTACTS":
                    result |= 0x2000L;
                    break;
                case "android.permission.WRITE_CALENDAR":
                    result |= 0x8000L;
                    break;
                case "android.permission.WRITE_PROFILE":
                    result |= 0x2000L;
                    break;
                case "com.android.browser.permission.WRITE_HISTORY_BOOKMARKS":
                    result |= 0x10000L;
                    break;
                case "android.permission.WRITE_SMS":
                    result |= 0x40000L;
                    break;
                case "android.permission.CALL_PHONE":
                    result |= 0x100L;
                    break;
                case "android.permission.SEND_SMS":
                    result |= 0x400L;
                    internetPerm = true;
                    break;
                case "android.permission.KILL_BACKGROUND_PROCESSES":
                    killProcPerm = true;
                    break;
                case "android.permission.TRANSMIT_IR":
                    internetPerm = true;
                    break;
                case "android.permission.WRITE_CALL_LOG":
                    result |= 0x4000L;
                    break;
                case "android.permission.GET_TASKS":
                    tasksPerm = true;
                    break;
                case "android.permission.WRITE_USER_DICTIONARY":
                    result |= 0x20000L;
                    break;
                case "android.permission.INTERNET":
                    internetPerm = true;
                    break;
                case "com.android.voicemail.permission.ADD_VOICEMAIL":
                    result |= 0x80000L;
                    break;
                case "android.permission.BLUETOOTH":
                    internetPerm = true;
                    break;
                // Unmatched permissions skip the nulling step, so they stay in the array for the
                // second pass.
                default:
                    // Unhandled permissions stay for the second pass
                    continue;
            }

            // cleanup
            pkg.requestedPermissions[i] = null;
        }

        // Both bits below need GET_TASKS; for example GET_TASKS with KILL_BACKGROUND_PROCESSES
        // gives 0x2, and GET_TASKS with INTERNET gives 0x200000000.
        if (tasksPerm) {
            // Packages that has both permissions can be killed anyway
            if (killProcPerm) {
                result |= 0x2L;
            }
            if (internetPerm) {
                result |= 0x200000000L;
            }
        }

        // Second pass, only when INTERNET, SEND_SMS, NFC, TRANSMIT_IR or BLUETOOTH was seen.
        // Example: INTERNET, GET_TASKS, KILL_BACKGROUND_PROCESSES and CAMERA give 0x2 and
        // 0x200000000 from above plus 0x20000000 here, a total of 0x220000002. CAMERA without any
        // of those five gives no bit.
        if (internetPerm) {
            for (String p : pkg.requestedPermissions) {
                if (p == null) {
                    continue;
                }

                switch (p) {
                    case "android.permission.READ_CALL_LOG":
                        result |= 0x1000000L;
                        break;
                    case "android.permission.READ_SMS":
                        result |= 0x100000000L;
                        break;
                    case "android.permission.RECEIVE_MMS":
                        result |= 0x100000000L;
                        break;
                    case "android.permission.RECEIVE_WAP_PUSH":
                        result |= 0x100000000L;
                        break;
                    case "android.permission.RECEIVE_SMS":
                        result |= 0x100000000L;
                        break;
                    case "android.permission.READ_CALENDAR":
                        result |= 0x2000000L;
                        break;
                    case "android.permission.READ_PHONE_STATE":
                        result |= 0x800000L;
                        break;
                    case "android.permission.GET_ACCOUNTS":
                        result |= 0x800000L;
                    break;
                    case "android.permission.MANAGE_ACCOUNTS":
                        result |= 0x800000L;
                    break;
                    case "android.permission.USE_CREDENTIALS":
                        result |= 0x800000L;
                    break;
                    case "android.permission.AUTHENTICATE_ACCOUNTS":
                        result |= 0x800000L;
                    break;
                    case "android.permission.READ_PROFILE":
                        result |= 0x800000L;
                    break;
                    case "android.permission.READ_CONTACTS":
                        result |= 0x800000L;
                    break;
                    case "android.permission.READ_SOCIAL_STREAM":
                        result |= 0x800000L;
                    break;
                    case "android.permission.ACCESS_FINE_LOCATION":
                        result |= 0x80000000L;
                    break;
                    case "android.permission.ACCESS_COARSE_LOCATION":
                        result |= 0x80000000L;
                    break;
                    case "android.permission.SUBSCRIBED_FEEDS_READ":
                        result |= 0x400000000L;
                    break;
                    case "com.android.browser.permission.READ_HISTORY_BOOKMARKS":
                        result |= 0x4000000L;
                    break;
                    case "android.permission.RECORD_AUDIO":
                        result |= 0x40000000L;
                    break;
                    case "android.permission.READ_USER_DICTIONARY":
                        result |= 0x10000000L;
                    break;
                    case "android.permission.CAMERA":
                        result |= 0x20000000L;
                    break;
                    case "android.permission.READ_LOGS":
                        result |= 0x8000000L;
                    break;
                    case "android.permission.READ_EXTERNAL_STORAGE":
                        result |= 0x1000000000L;
                    break;
                    default:
                    break;
                }

            }

            // Check input method service
            if (pkg.services != null) {
                // A service guarded by the input method binding permission marks the package as an
                // input method with 0x800000000; the loop stops at the first such service.
                for (ServiceInfo s : pkg.services) {
                    if (Manifest.permission.BIND_INPUT_METHOD.equals(s.permission)) {
                        result |= 0x800000000L;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     *
     * @param pkg package name
     * @return block rule
     */
    BlockRule findApp(String pkg) {
        // Returns the cached rule when present; otherwise reads the row whose appid matches,
        // builds a rule from it and caches it. Null means the package has no row, and that result
        // is not cached, so the next lookup queries again.
        BlockRule r = null;

        // Find in caches
        synchronized (cache) {
            // The cache lock is released before the database lock is taken, so another thread may
            // load and cache the same package in between; the later put simply replaces the entry.
            r = (BlockRule) cache.get(pkg);
            if (r != null) {
                return r;
            }
        }

        // Find in database
        synchronized (dbHelper) {
            SQLiteDatabase dbread = dbHelper.getReadableDatabase();
            String[] columns = { "name", "type", "flag", "category",
                "permissionAgreed" };
            // Only the first matching row is used if appid occurs more than once.
            Cursor c = dbread.query("application_t", columns, "appid = ?",
                new String[]{pkg}, null, null, null);

            if (c.moveToFirst()) {
                r = new BlockRule();
                r.title = pkg;
                r.summary = c.getString(0);
                r.mode = c.getInt(1);
                r.flags = c.getLong(2);
                r.setRawBytes(c.getBlob(3));
                // Any positive stored value counts as agreed; 0 and NULL (read as 0) do not.
                r.enabled = c.getInt(4) > 0;
            } 

            // Closing the cursor and database on every call keeps no handle open between calls.
            c.close();
            dbread.close();
        }

        // Put rules found in database in caches
        if (r != null) {
            // Caching happens outside the database lock, under the cache lock only.
            synchronized (cache) {
                cache.put(pkg, r);
            }
        }

        return r;
    }

    /**
     *
     * @return all apps
     */
    ArrayList getAllApps() {
        // Returns null, not an empty list, when the table has no rows, so callers must check for
        // null.
        ArrayList list = null;

        synchronized (dbHelper) {
            SQLiteDatabase dbread = dbHelper.getReadableDatabase();
            String[] columns = { "appid", "name", "type", "flag", "category",
                "permissionAgreed" };
            // Rows come back ordered by the category blob, so rules with equal category bytes are
            // next to each other.
            Cursor c = dbread.query("application_t", columns, null, null, null,
                null, "category");

            if (c.moveToFirst()) {
                list = new ArrayList(c.getCount());
                do {
                    BlockRule r = new BlockRule();
                    r.title = c.getString(0);
                    r.summary = c.getString(1);
                    r.mode = c.getInt(2);
                    r.flags = c.getLong(3);
                    r.setRawBytes(c.getBlob(4));
                    r.enabled = c.getInt(5) > 0;
                    list.add(r);
                } while (c.moveToNext());
            }

            c.close();
            dbread.close();
        }

        return list;
    }

    /**
     *
     * @param input json input
     * @return result string
     */
    String checkApps(String input) {
        // Takes a JSON array of package names and returns a JSON array of one-key objects, each
        // mapping a name to 1 if findApp finds a row or 0 if not.
        JSONArray ja = null;

        try {
            ja = new JSONArray(input);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unparseable input and an empty array both yield null and an error log.
        if (ja == null || ja.length() < 1) {
            Log.e("AppDB", "appex format error");
            return null;
        }

        JSONArray jb = new JSONArray();
        try {
            String packageName;
            JSONObject jo;
            // The loop runs from the last index down, so the output is reversed; for example input
            // ["a","b"] with only b known gives [{"b":1},{"a":0}].
            for (int i = ja.length() - 1; i >= 0; i--) {
                packageName = (String) ja.get(i);
                jo = new JSONObject();

                // Each lookup goes through the cache and may add found rules to it.
                if (findApp(packageName) != null) {
                    jo.put(packageName, 1);
                } else {
                    jo.put(packageName, 0);
                }

                jb.put(jo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error while building the reply discards the partial result and returns null.
            jb = null;
        }

        return (jb != null ? jb.toString() : null);
    }

    /**
     *
     * @param agree apps agreement
     * @return context list
     */
    ArrayList getAppsByAgreement(boolean agree) {
        // Returns rules for rows whose permissionAgreed equals 1 or 0 as asked, or null when none
        // match.
        ArrayList list = null;

        synchronized (dbHelper) {
            SQLiteDatabase dbread = dbHelper.getReadableDatabase();
            String[] columns = { "appid", "name", "flag" };
            String[] args = { agree ? "1" : "0" };
            Cursor c = dbread.query("application_t", columns,
                "permissionAgreed = ?", args, null, null, null);

            if (c.moveToFirst()) {
                list = new ArrayList(c.getCount());
                do {
                    BlockRule r = new BlockRule();
                    r.title = c.getString(0);
                    r.summary = c.getString(1);
                    r.flags = c.getLong(2);
                    // Only appid, name and flag are read, so mode and category stay at BlockRule
                    // defaults; enabled is set straight from the argument.
                    r.enabled = agree;
                    list.add(r);
                } while (c.moveToNext());
            }

            c.close();
            dbread.close();
        }

        return list;
    }

    /**
     *
     * @param agree apps agreement
     * @return updated row count
     */
    int setAllAgreement(boolean agree) {
        // Sets the agreement bit on every row and returns how many rows changed, or -1 only if the
        // update never ran.
        int ret = -1;

        synchronized (dbHelper) {
            SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
            ContentValues v = new ContentValues();

            v.put("permissionAgreed", agree ? 1 : 0);

            String args = agree ? "1" : "0";
            // The condition touches only rows whose stored value differs; for example with five
            // rows of which two are already 1, agree true updates three and returns 3.
            ret = dbwrite.update("application_t", v,
                "permissionAgreed <> ?", new String[]{args});

            dbwrite.close();
        }

        synchronized (cache) {
            if (!cache.isEmpty()) {
                // The whole cache is emptied even when no row changed, so later lookups reload
                // from the table.
                cache.clear();
            }
        }

        return ret;
    }

    /**
     *
     * @param pkg package name
     * @param agree apps agreement
     * @return updated row count
     */
    int setAgreement(String pkg, boolean agree) {
        // Sets the agreement bit for one package and returns the updated row count, which is 0
        // when the package has no row.
        int ret = -1;

        synchronized (dbHelper) {
            SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
            ContentValues v = new ContentValues();

            v.put("permissionAgreed", agree ? 1 : 0);
            ret = dbwrite.update("application_t", v, "appid = ?",
                new String[]{pkg});
            dbwrite.close();
        }

        synchronized (cache) {
            // Instead of clearing the cache, the cached rule for this package, if any, is patched
            // in place so it matches the new row.
            BlockRule r = (BlockRule) cache.get(pkg);
            if (r != null) {
                r.enabled = agree;
            }
        }

        return ret;
    }

    /**
     *
     * @param input input json
     * @return updated row count, -1 on format error
     */
    int updateFromJson(String input) {
        JSONArray ja;
        BlockRule br;


        // Expects a JSON array of objects with appid, type and a categories array of integers; the
        // result is the number of rows changed, or -1 for unusable input.
        try {
            ja = new JSONArray(input);
        } catch (JSONException e) {
            e.printStackTrace();
            ja = null;
        }

        if (ja == null || ja.length() < 1) {
            Log.e("AppDB", "update format error");
            return -1;
        }

        int count = 0;
        int u;

        // Parse json to memory
        int jaLen = ja.length();
        // Entries are keyed by decoded appid, so when the same appid appears twice the later entry
        // wins.
        HashMap h = new HashMap(jaLen);
        for (int i = 0; i < jaLen; i++) {
            br = new BlockRule();
            int[] codes;
            try {
                JSONObject jo = ja.getJSONObject(i);
                // The appid arrives URL-encoded and is decoded as UTF-8 before it is used as a
                // key.
                br.title = URLDecoder.decode(jo.getString("appid"), "UTF-8");
                br.mode = jo.getInt("type");

                JSONArray ca = jo.getJSONArray("categories");
                codes = new int[ca.length()];
                for (u = ca.length() - 1; u >= 0; u--) {
                    codes[u] = ca.getInt(u);
                }

            } catch (Exception e) {
                // Any missing key, wrong type or decode failure in any element aborts the whole
                // call before the database is opened, so no partial update is written.
                return -1;
            }
            // setCodes turns the category codes into the rule's stored form; getRawBytes is then
            // compared with the bytes stored in the row below.
            br.setCodes(codes);
            h.put(br.title, br);
            if (DebugConfig.enabled) {
                Log.d("AppDB", "json:" + br);
            }
        }

        // Every row is scanned inside one transaction, and only rows named in the JSON whose type
        // or category bytes differ are updated; JSON entries for packages without a row are
        // ignored, since nothing is inserted here.
        synchronized (dbHelper) {
            SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
            SQLiteStatement st = dbwrite.compileStatement(
                    "update application_t set type = ?, category = ? "
                    + "where appid = ?");
            dbwrite.beginTransaction();

            String[] columns = { "appid", "type", "category" };
            Cursor c = dbwrite.query("application_t", columns,
                null, null, null, null, null);

            if (c.moveToFirst()) {
                do {
                    br = new BlockRule();

                    br.title = c.getString(0);
                    br.mode = c.getInt(1);
                    br.setRawBytes(c.getBlob(2));

                    // Arrays.equals compares the blobs by content, so rows that already match are
                    // not rewritten and do not add to the count.
                    BlockRule jr = (BlockRule) h.get(br.title);
                    if (jr != null
                            && (jr.mode != br.mode
                                    || !Arrays.equals(
                                            jr.getRawBytes(),
                                            br.getRawBytes()))) {
                        // Parameters bind in the order of the compiled statement: type, category,
                        // then appid in the WHERE clause.
                        st.bindLong(1, jr.mode);
                        st.bindBlob(2, jr.getRawBytes());
                        st.bindString(3, jr.title);
                        st.execute();
                        count++;
                        if (DebugConfig.enabled) {
                            Log.d("AppDB", "update:" + jr.title);
                        }
                    }
                } while (c.moveToNext());
            }
            c.close();
            st.close();
            // Marking the transaction successful before ending it commits all updates at once.
            dbwrite.setTransactionSuccessful();
            dbwrite.endTransaction();
            dbwrite.close();
        }

        // Remove cache when DB changes
        if (count > 0) {
            // The cache is cleared only when at least one row changed.
            synchronized (cache) {
                if (!cache.isEmpty()) {
                    cache.clear();
                }
            }
        }

        return count;
    }

    /**
     * Keep database in sync with actual packages.
     */
    int syncInstalledApps() {
        // Load from package manager
        HashMap apps = loadInstalledApps();
        // Returns -1 when the package list cannot be read or is empty, leaving the table
        // unchanged.
        if (apps == null || apps.isEmpty()) {
            return -1;
        }

        BlockRule br;
        int opcount = 0;
        // Collects an OR-joined condition naming every row whose package is no longer installed,
        // so all of them go in one delete.
        StringBuilder sb = new StringBuilder(128);

        synchronized (dbHelper) {
            SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
            SQLiteStatement st = dbwrite.compileStatement(
                    "insert into application_t(appid, name, type, flag,"
                    + " permissionAgreed) values(?, ?, ?, ?, ?)");
            SQLiteStatement stupdate = dbwrite.compileStatement(
                    "update application_t set name = ?, flag = ?,"
                    + " permissionAgreed = ? where appid = ?");
            // All inserts, updates and the delete below run in one transaction and are committed
            // together.
            dbwrite.beginTransaction();

            // 1.Scan changed packages(new/update/delete)
            String[] columns = { "appid", "name", "flag", "permissionAgreed" };
            Cursor c = dbwrite.query("application_t", columns,
                null, null, null, null, null);
            if (c.moveToFirst()) {
                do {
                    br = new BlockRule();
                    br.title = c.getString(0);
                    br.summary = c.getString(1);
                    br.flags = c.getLong(2);
                    br.enabled = c.getInt(3) > 0;

                    // Lookup in the package-manager map built by loadInstalledApps, keyed by
                    // package name.
                    BlockRule jr = (BlockRule) apps.get(br.title);

                    // No longer installed, delete it
                    if (jr == null) {
                        // Each uninstalled package adds a term ending in " OR ", which is trimmed
                        // before the delete.
                        sb.append("appid = '").append(br.title);
                        sb.append("' OR ");
                        if (DebugConfig.enabled) {
                            Log.d("AppDB", "delete:" + br.title);
                        }
                    } else {
                        // The package changed, must be a new version
                        if (!jr.summary.equals(br.summary)
                                || jr.flags != br.flags) {
                            // A row is rewritten only when its label or computed flags differ from
                            // the installed package.
                            stupdate.bindString(1, jr.summary);
                            stupdate.bindLong(2, jr.flags);
                            // Changed permission flags reset the agreement to 0; a change of label
                            // alone keeps the stored agreement.
                            if (jr.flags != br.flags) {
                                br.enabled = false;
                            }
                            stupdate.bindLong(3, br.enabled ? 1 : 0);
                            stupdate.bindString(4, jr.title);
                            stupdate.execute();
                            opcount++;
                            if (DebugConfig.enabled) {
                                Log.d("AppDB", "update:" + jr.title);
                            }
                        }
                        // Removing matched packages leaves in the map only packages with no row,
                        // which step 2 inserts.
                        apps.remove(br.title);
                    }
                } while (c.moveToNext());
            }
            c.close();

            // 1-1.Delete uninstalled packages
            if (sb.length() > 0) {
                // Dropping the last 4 characters removes the trailing " OR "; for packages a and b
                // the condition becomes appid = 'a' OR appid = 'b', and the deleted row count is
                // added to the total.
                int count = dbwrite.delete("application_t",
                        sb.substring(0, sb.length() - 4), null);
                if (DebugConfig.enabled) {
                    Log.d("AppDB", "delete app:" + count);
                }
                opcount += count;
            }

            // 2.Insert new packages
            Iterator it = apps.entrySet().iterator();
            Map.Entry entry;
            while (it.hasNext()) {
                entry = (Map.Entry) it.next();
                // New rows take name and flags from the package manager and type and agreement
                // from the defaults of the new BlockRule; category is left NULL.
                br = (BlockRule) entry.getValue();
                st.bindString(1, br.title);
                st.bindString(2, br.summary);
                st.bindLong(3, br.mode);
                st.bindLong(4, br.flags);
                st.bindLong(5, br.enabled ? 1 : 0);
                st.executeInsert();
                opcount++;
                if (DebugConfig.enabled) {
                    Log.d("AppDB", "insert:" + br.title);
                }
            }

            st.close();
            stupdate.close();
            // The returned total counts updated rows, deleted rows and inserted rows.
            dbwrite.setTransactionSuccessful();
            dbwrite.endTransaction();
            dbwrite.close();
        }

        // Remove cache when DB changes
        if (opcount > 0) {
            // Any change empties the cache so findApp reloads rules from the updated table.
            synchronized (cache) {
                if (!cache.isEmpty()) {
                    cache.clear();
                }
            }
        }

        // 0 means the table already matched the installed packages.
        return opcount;
    }

}
