/*
 * Keeps client certificates as PKCS#12 files in app-private storage, with one metadata row per
 * file in the SQLite table list_t, and answers WebView client-certificate requests from them.
 * saveCert writes a keystore to the next free "cert-N" file, locked with the "HDID" setting. It
 * then reads subject and issuer details, rejects a duplicate issuer name and serial pair, and
 * inserts a row, deleting the file if a later step fails. handleClientCertRequest reopens a file
 * by row id with the same password, hands the first key entry and its chain to the request, and
 * records the host on the row. Every database step synchronizes on the shared helper and closes
 * the database afterwards, and the store holds at most 100 rows.
 */
package app.cert;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.webkit.ClientCertRequest;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import jp.co.obranix.business.ifilter.gpr.R;

import app.device.AppState;
import app.device.SettingsStore;

public class CertManager {
    private static CertManager instance;
    private Context context;
    private CertDatabaseHelper dbHelper;

    /**
     * One list_t row as a plain holder; notBefore, notAfter and datetime are epoch milliseconds.
     */
    public static class CertInfo {
        public long id;
        public String serial;
        public String host;
        public String name;
        public String info;
        public String issuerName;
        public String issuer;
        public String file;
        public long datetime;
        public long notBefore;
        public long notAfter;
        public long version;
        public String sigAlg;
        public String pubAlg;
    }

    class CertDatabaseHelper extends SQLiteOpenHelper {
        public CertDatabaseHelper(Context context) {
            super(context, "certs.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // file names the private file that holds the keystore, datetime is the save time used
            // for list ordering, and host holds the host the certificate was last sent to.
            database.execSQL("CREATE TABLE list_t(" + "_id        INTEGER PRIMARY KEY AUTOINCREMENT," + "name       TEXT," + "info       TEXT," + "issuerName TEXT," + "issuer     TEXT," + "notafter   INTEGER," + "notbefore  INTEGER," + "version    INTEGER," + "serial     TEXT," + "sigAlg     TEXT," + "pubAlg     TEXT," + "file       TEXT," + "datetime   INTEGER," + "host       TEXT" + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            database.execSQL("DROP TABLE IF EXISTS list_t;");
        }
    }

    private CertManager(Context context) {
        this.context = context;
        this.dbHelper = new CertDatabaseHelper(this.context);
    }

    /**
     * Lazily builds the single manager from AppState.appContext, so that context must be set
     * before the first call.
     */
    private static synchronized CertManager getInstance() {
        if (instance == null) {
            instance = new CertManager(AppState.appContext);
        }
        return instance;
    }

    /**
     * Returns rows newest first, or null rather than an empty array when the table has no rows, so
     * callers must check for null.
     */
    public static CertInfo[] listCerts() {
        CertInfo[] certs;
        CertManager certManager = getInstance();
        synchronized (certManager.dbHelper) {
            SQLiteDatabase readableDatabase = certManager.dbHelper.getReadableDatabase();
            Cursor cursor = readableDatabase.rawQuery("SELECT * FROM list_t ORDER BY datetime DESC", null);
            if (cursor.moveToFirst()) {
                // The array is sized from the cursor count, so i never passes its end.
                certs = new CertInfo[cursor.getCount()];
                int i = 0;
                do {
                    certs[i] = new CertInfo();
                    certs[i].id = cursor.getLong(cursor.getColumnIndex("_id"));
                    certs[i].name = cursor.getString(cursor.getColumnIndex("name"));
                    certs[i].info = cursor.getString(cursor.getColumnIndex("info"));
                    certs[i].issuerName = cursor.getString(cursor.getColumnIndex("issuerName"));
                    certs[i].issuer = cursor.getString(cursor.getColumnIndex("issuer"));
                    certs[i].notBefore = cursor.getLong(cursor.getColumnIndex("notbefore"));
                    certs[i].notAfter = cursor.getLong(cursor.getColumnIndex("notafter"));
                    certs[i].version = cursor.getLong(cursor.getColumnIndex("version"));
                    certs[i].serial = cursor.getString(cursor.getColumnIndex("serial"));
                    certs[i].sigAlg = cursor.getString(cursor.getColumnIndex("sigAlg"));
                    certs[i].pubAlg = cursor.getString(cursor.getColumnIndex("pubAlg"));
                    certs[i].file = cursor.getString(cursor.getColumnIndex("file"));
                    certs[i].datetime = cursor.getLong(cursor.getColumnIndex("datetime"));
                    certs[i].host = cursor.getString(cursor.getColumnIndex("host"));
                    i++;
                } while (cursor.moveToNext());
            } else {
                certs = null;
            }
            cursor.close();
            readableDatabase.close();
        }
        return certs;
    }

    // Result codes: 0 saved, 2 limit reached, 3 already registered, 4 failure.
    public static int saveCert(KeyStore keyStore) {
        // The file name is chosen before any write, so a full store returns 2 without touching
        // storage. The chosen name is not reserved until its row is inserted at the end.
        CertManager certManager = getInstance();
        String nextCertFileName = certManager.nextCertFileName();
        if (nextCertFileName == null) {
            Log.e("CertManager", "over maximum certificate count.");
            return 2;
        }
        // The device setting "HDID" is both the file password and the password used later to read
        // the key back, so both must match.
        String password = SettingsStore.commonStore.getString("HDID");
        int result;
        if (password.length() == 0) {
            Log.e("CertManager", "failed to get password.");
            result = 4;
        } else {
            result = 0;
        }
        if (result == 0) {
            OutputStream outputStream = null;
            try {
                // Mode 0 opens the file privately and overwrites any file with the same name.
                outputStream = certManager.context.openFileOutput(nextCertFileName, 0);
                keyStore.store(outputStream, password.toCharArray());
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                Log.e("CertManager", "failed to store cert file", e);
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ignored) {
                    }
                }
                // A store failure gives result 4, which skips the metadata and database steps
                // below.
                result = 4;
            } catch (Throwable thrown) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ignored) {
                    }
                }
                // Errors that are not Exceptions still close the stream and then propagate.
                throw thrown;
            }
        }
        if (result == 0) {
            // The localized unknown title stays as both name and issuer name when no CN is found.
            String issuerName = certManager.context.getString(R.string.download_unknown_title);
            String name = issuerName;
            String serial = null;
            String info = null;
            String issuer = null;
            String sigAlg = null;
            String pubAlg = null;
            long notBefore = -1;
            long notAfter = -1;
            long version = -1;
            try {
                // Every alias is visited, so with several entries the values of the last one are
                // kept.
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(aliases.nextElement());
                    Principal subjectDN = x509Certificate.getSubjectDN();
                    // Takes the subject CN as the display name; for example, "CN=Test, O=Org"
                    // splits into "CN=Test" and "O=Org", giving name "Test". A part with no "="
                    // makes pair[1] throw, which is caught below and gives result 4.
                    for (String part : splitEscaped(subjectDN.toString(), ",")) {
                        String[] pair = splitEscaped(part.trim(), "=");
                        String key = pair[0];
                        String value = pair[1];
                        if (key.equalsIgnoreCase("cn")) {
                            name = value;
                            break;
                        }
                    }
                    info = subjectDN.toString();
                    issuer = x509Certificate.getIssuerDN().toString();
                    for (String part : splitEscaped(issuer, ",")) {
                        String[] pair = splitEscaped(part.trim(), "=");
                        String key = pair[0];
                        String value = pair[1];
                        if (key.equalsIgnoreCase("cn")) {
                            issuerName = value;
                            break;
                        }
                    }
                    notBefore = x509Certificate.getNotBefore().getTime();
                    notAfter = x509Certificate.getNotAfter().getTime();
                    version = x509Certificate.getVersion();
                    // The serial is stored in hexadecimal, so 255 becomes "ff"; together with
                    // issuerName it forms the duplicate key.
                    serial = x509Certificate.getSerialNumber().toString(16);
                    sigAlg = x509Certificate.getSigAlgName();
                    pubAlg = x509Certificate.getPublicKey().getAlgorithm();
                }
            } catch (Exception e) {
                Log.e("CertManager", "failed to read certificate info.", e);
                result = 4;
            }
            if (result == 0) {
                synchronized (certManager.dbHelper) {
                    SQLiteDatabase readableDatabase = certManager.dbHelper.getReadableDatabase();
                    // A row with the same issuer name and serial already exists, so the new file
                    // is not registered and result becomes 3.
                    Cursor cursor = readableDatabase.query("list_t", null, "issuerName = ? and serial = ?", new String[]{issuerName, serial}, null, null, null);
                    if (cursor.getCount() > 0) {
                        result = 3;
                    }
                    cursor.close();
                    readableDatabase.close();
                }
            }
            if (result == 0) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("name", name);
                contentValues.put("info", info);
                contentValues.put("issuerName", issuerName);
                contentValues.put("issuer", issuer);
                contentValues.put("notbefore", notBefore);
                contentValues.put("notafter", notAfter);
                contentValues.put("version", version);
                contentValues.put("serial", serial);
                contentValues.put("sigAlg", sigAlg);
                contentValues.put("pubAlg", pubAlg);
                contentValues.put("file", nextCertFileName);
                // Save time, used by listCerts to put the newest row first.
                contentValues.put("datetime", System.currentTimeMillis());
                synchronized (certManager.dbHelper) {
                    SQLiteDatabase writableDatabase = certManager.dbHelper.getWritableDatabase();
                    if (writableDatabase.insert("list_t", null, contentValues) == -1) {
                        Log.e("CertManager", "failed to insert new recored into DB.");
                        result = 4;
                    }
                    writableDatabase.close();
                }
            }
            // Any failure after the file was written removes it, so no stored file is left without
            // a row.
            if (result != 0) {
                certManager.context.deleteFile(nextCertFileName);
            }
        }
        return result;
    }

    /**
     * Parses PKCS#12 bytes with the given password and returns null when parsing fails or the
     * keystore holds no aliases. The result is not stored; saveCert does that.
     */
    public static KeyStore loadPkcs12(byte[] data, String password) {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance("PKCS12");
            // The PasswordProtection wrapper only supplies the char array; the load uses the same
            // password.
            keyStore.load(new ByteArrayInputStream(data), new KeyStore.PasswordProtection(password.toCharArray()).getPassword());
        } catch (Exception e) {
            Log.w("CertManager", "failed to extract cert", e);
            keyStore = null;
        }
        if (keyStore != null) {
            try {
                if (!keyStore.aliases().hasMoreElements()) {
                    return null;
                }
            } catch (Exception e) {
                Log.w("CertManager", "failed to extract cert", e);
                return null;
            }
        }
        return keyStore;
    }

    // Returns the lowest unused "cert-N" file name, or null once 100 certificates are stored.
    private String nextCertFileName() {
        // Rows come back in numeric order of the suffix, because a shorter name sorts first:
        // "cert-2" comes before "cert-10". The walk stops at the first gap. For files cert-1,
        // cert-2 and cert-4, expected goes 1, 2, 3 and then meets 4, giving "cert-3". With no gap
        // the cursor runs out and the result is one past the highest number.
        synchronized (this.dbHelper) {
            SQLiteDatabase readableDatabase = this.dbHelper.getReadableDatabase();
            Cursor cursor = readableDatabase.rawQuery("SELECT file FROM list_t ORDER BY length(file) ASC, file ASC", null);
            String fileName;
            if (cursor.moveToFirst()) {
                // The same 100-row cap that isCertLimitReached checks.
                if (100 <= cursor.getCount()) {
                    cursor.close();
                    readableDatabase.close();
                    return null;
                }
                int expected = 1;
                while (true) {
                    // substring(5) drops the five-character "cert-" prefix before parsing the
                    // number.
                    int number = Integer.parseInt(cursor.getString(0).substring(5));
                    if (number == expected) {
                        expected = number + 1;
                        if (cursor.moveToNext()) {
                            continue;
                        }
                    }
                    fileName = "cert-" + expected;
                    break;
                }
            } else {
                fileName = "cert-1";
            }
            cursor.close();
            readableDatabase.close();
            return fileName;
        }
    }

    /**
     * Finds the file for row id, opens it with the "HDID" password and answers the request with
     * the first private-key entry. A missing row or an empty password removes the record and
     * cancels the request.
     */
    public static void handleClientCertRequest(ClientCertRequest clientCertRequest, long id, String host) {
        PrivateKey privateKey;
        CertManager certManager = getInstance();
        String fileName = null;
        synchronized (certManager.dbHelper) {
            SQLiteDatabase readableDatabase = certManager.dbHelper.getReadableDatabase();
            // id is a long, so the concatenated SQL is always a plain number.
            Cursor cursor = readableDatabase.rawQuery("SELECT file FROM list_t WHERE _id = " + id, null);
            if (cursor.moveToFirst()) {
                fileName = cursor.getString(0);
            }
            cursor.close();
            readableDatabase.close();
        }
        if (fileName == null) {
            Log.e("CertManager", "certificate file not found.");
            // With no matching row, deleteCert finds no file and its delete affects no rows.
            deleteCert(id);
            clientCertRequest.cancel();
            return;
        }
        String password = SettingsStore.commonStore.getString("HDID");
        if (password.length() == 0) {
            Log.e("CertManager", "failed to get password.");
            deleteCert(id);
            // Without the password the file cannot be opened again, so both the row and the file
            // are removed.
            certManager.context.deleteFile(fileName);
            clientCertRequest.cancel();
            return;
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = certManager.context.openFileInput(fileName);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(fileInputStream, password.toCharArray());
            X509Certificate[] certificateChain = null;
            Enumeration<String> aliases = keyStore.aliases();
            while (true) {
                // nextElement runs before the first hasMoreElements check, so an empty keystore
                // throws here; the catch below cancels the request.
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    // The key entry is read with the same password that loaded the keystore.
                    KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray()));
                    privateKey = privateKeyEntry.getPrivateKey();
                    certificateChain = (X509Certificate[]) privateKeyEntry.getCertificateChain();
                    break;
                }
                if (!aliases.hasMoreElements()) {
                    privateKey = null;
                    break;
                }
            }
            if (!(privateKey == null || certificateChain == null)) {
                ContentValues contentValues = new ContentValues();
                // Records which host received this certificate; clearHost and clearHostForUrl set
                // it back to null.
                contentValues.put("host", host);
                synchronized (certManager.dbHelper) {
                    SQLiteDatabase writableDatabase = certManager.dbHelper.getWritableDatabase();
                    writableDatabase.update("list_t", contentValues, "_id =" + id, null);
                    writableDatabase.close();
                }
                clientCertRequest.proceed(privateKey, certificateChain);
            } else {
                // No key entry: the request is answered with cancel rather than left waiting.
                clientCertRequest.cancel();
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            // Any failure while loading or reading the keystore cancels the request, so it never
            // stays unanswered.
            Log.e("CertManager", "handleRequest", e);
            clientCertRequest.cancel();
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception ignored) {
                }
            }
        } catch (Throwable thrown) {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception ignored) {
                }
            }
            throw thrown;
        }
    }

    /**
     * Deletes the row's file, then the row; an unknown id changes nothing.
     */
    public static void deleteCert(long id) {
        CertManager certManager = getInstance();
        synchronized (certManager.dbHelper) {
            SQLiteDatabase writableDatabase = certManager.dbHelper.getWritableDatabase();
            Cursor cursor = writableDatabase.rawQuery("SELECT file FROM list_t WHERE _id = " + id, null);
            if (cursor.moveToFirst()) {
                certManager.context.deleteFile(cursor.getString(0));
            }
            cursor.close();
            writableDatabase.delete("list_t", "_id = " + id, null);
            writableDatabase.close();
        }
    }

    /**
     * Deletes every stored file, then empties the table in the same synchronized step.
     */
    public static void deleteAllCerts() {
        CertManager certManager = getInstance();
        synchronized (certManager.dbHelper) {
            SQLiteDatabase writableDatabase = certManager.dbHelper.getWritableDatabase();
            Cursor cursor = writableDatabase.rawQuery("SELECT file FROM list_t", null);
            if (cursor.moveToFirst()) {
                do {
                    certManager.context.deleteFile(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
            writableDatabase.delete("list_t", null, null);
            writableDatabase.close();
        }
    }

    /**
     * True at 100 or more rows, the same limit at which nextCertFileName returns null.
     */
    public static boolean isCertLimitReached() {
        int count;
        CertManager certManager = getInstance();
        synchronized (certManager.dbHelper) {
            SQLiteDatabase readableDatabase = certManager.dbHelper.getReadableDatabase();
            Cursor cursor = readableDatabase.rawQuery("SELECT count(*) FROM list_t", null);
            if (cursor.moveToLast()) {
                count = cursor.getInt(0);
            } else {
                count = 0;
            }
            cursor.close();
            readableDatabase.close();
        }
        if (100 <= count) {
            return true;
        }
        return false;
    }

    public static void clearHostForUrl(String url) {
        try {
            String host = new URL(url).getHost();
            CertManager certManager = getInstance();
            synchronized (certManager.dbHelper) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("host", (String) null);
                SQLiteDatabase writableDatabase = certManager.dbHelper.getWritableDatabase();
                writableDatabase.update("list_t", contentValues, "host = ?", new String[]{host});
                writableDatabase.close();
            }
        } catch (MalformedURLException e) {
            Log.w("CertManager", "notifyFailingUrl", e);
        }
    }

    /**
     * Clears the recorded host for one row and leaves its file and other columns unchanged.
     */
    public static void clearHost(long id) {
        CertManager certManager = getInstance();
        synchronized (certManager.dbHelper) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("host", (String) null);
            SQLiteDatabase writableDatabase = certManager.dbHelper.getWritableDatabase();
            writableDatabase.update("list_t", contentValues, "_id = " + id, null);
            writableDatabase.close();
        }
    }

    // Splits on the separator, rejoining parts whose preceding part ends with a backslash.
    private static String[] splitEscaped(String text, String separator) {
        // For example, "CN=a\,b,O=c" split on "," gives ["CN=a\", "b", "O=c"]. The first part ends
        // with a backslash and is joined to the next with the separator, giving ["CN=a\,b", "O=c"].
        // Runs of such parts merge forward, because the joined part is checked on the next pass.
        String[] split = text.split(separator);
        // String.split takes a regular expression; the "," and "=" passed here have no special
        // meaning, and trailing empty parts are dropped.
        int joins = 0;
        for (int index = 0; index < split.length; index++) {
            if (split[index].length() >= 1 && split[index].charAt(split[index].length() - 1) == '\\' && index + 1 < split.length) {
                split[index + 1] = split[index] + separator + split[index + 1];
                split[index] = null;
                joins++;
            }
        }
        // With nothing joined, the split array is returned as it is, with no nulls in it.
        if (joins == 0) {
            return split;
        }
        // Each join left exactly one null, so the length minus joins gives the count of the
        // remaining parts.
        String[] result = new String[(split.length - joins)];
        int count = 0;
        for (String part : split) {
            if (part != null) {
                result[count] = part;
                count++;
            }
        }
        return result;
    }
}
