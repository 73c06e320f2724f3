package jp.co.obranix.consumer.ifilter.browser;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A tab's web access log: the pages an authenticated user visits. Entries wait in memory until
 * flush appends them to the app file "access_log", one "time TAB url TAB title" line each.
 */
class AccessLog {
    static final String FILE_NAME = "access_log";

    private final Context mContext;
    private final ArrayList<String> mEntries = new ArrayList<>();

    AccessLog(Context context) {
        mContext = context;
    }

    /** time -1 means now. */
    void logVisit(long time, String url, String title) {
        mEntries.add((time < 0 ? System.currentTimeMillis() : time) + "\t" + url + "\t" + title);
    }

    void flush() {
        try (FileOutputStream out = mContext.openFileOutput(FILE_NAME, Context.MODE_APPEND)) {
            for (String entry : mEntries) {
                out.write((entry + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            Log.w("AccessLog", "flush", e);
        }
        mEntries.clear();
    }

    void clear() {
        mEntries.clear();
    }
}
