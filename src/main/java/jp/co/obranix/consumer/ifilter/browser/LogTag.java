package jp.co.obranix.consumer.ifilter.browser;

import android.util.Log;

import debug.DebugConfig;

/**
 * Log lines of browser events, written only with debug logging on.
 */
class LogTag {
    private static final String TAG = "browser";

    /**
     * @param where where the bookmark was added from, e.g. "history"
     */
    static void logBookmarkAdded(String url, String where) {
        if (DebugConfig.enabled) {
            Log.d(TAG, "bookmark added: " + url + " from " + where);
        }
    }
}
