/*
 * Starts, finishes and follows up file downloads for an embedded WebView browser. enqueueDownload
 * either hands a request to the system DownloadManager or, on legacy builds with the VPN option
 * on, fetches the file on a worker thread through HttpClient and registers it as a completed
 * download. onReceive handles the system's completion broadcast: it starts an update install,
 * opens a certificate installer, notifies the browser activity, or retries a 401 with Basic
 * credentials the WebView has stored. Blob and data URLs in a page are read by injected
 * JavaScript, passed back through BlobDownloadBridge, decoded by saveDataUri and written to the
 * public Downloads folder. Helpers derive file names and MIME types, build the intent that opens a
 * finished download, and escape values spliced into generated scripts.
 */
package jp.co.obranix.consumer.ifilter.http_client;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.clientauth.CertInstaller;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;

import app.sync.DownloadStore;
import app.sync.HttpClient;

import variant.BuildVariant;

import app.device.AppState;

import update.UpdateChecker;

public class DownloadUtil extends BroadcastReceiver {

    private static final Uri MY_DOWNLOADS_URI = Uri.parse("content://jp.softbank.mb.parentalcontrols.downloadprovider/my_downloads");
    /**
     * Set while a VPN-path download runs so that enqueueDownload refuses a second one, and cleared
     * by the worker thread once downloadToPublicStorage returns.
     */
    private static Boolean vpnDownloadBusy = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // On builds where the DownloadManager path is disabled, the method returns before even
        // reading the intent, so no completion handling happens at all.
        if (BuildVariant.isDownloadManagerDisabled())
            return;
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // Defaults to -1 when the extra is missing. The update check below requires a stored
            // id above -1, so a missing id never matches it.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (BuildVariant.isUpdateDownloadSupported()) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                // The id stored under "update_download_id" marks the app-update download. A match
                // routes to UpdateChecker and skips all other handling.
                long updateDownloadId = sp.getLong("update_download_id", -1);
                if (updateDownloadId > -1 && updateDownloadId == downloadId) {
                    UpdateChecker.getInstance().install();
                    return;
                }
            }

            // queryDownload returns a cursor already on its single row, or null for an unknown id,
            // so the columns can be read without moving the cursor.
            Cursor cur = DownloadUtil.queryDownload(context, downloadId);
            if (cur != null) {
                int status = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    String mediaType = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                    // PKCS#12 files go to the certificate installer only on non-scoped-storage
                    // builds. Every other successful download only starts the notify action, and
                    // only when AppState reports the app stopped; otherwise nothing is started
                    // here.
                    if (BuildVariant.isScopedStorageBuild() || !"application/x-pkcs12".equals(mediaType)) {
                        if (AppState.isStopped()) {
                            context.startActivity(new Intent(context, BrowserActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .setAction("ACTION.NOTIFY_DOWNLOAD")
                                    .putExtra("extra_download_id", downloadId));
                        }

                    } else {
                        // createOpenFileIntent is reused only for its data and type; setClass
                        // redirects it to the certificate installer. If the lookup fails it
                        // returns null and nothing is opened.
                        Intent openIntent = DownloadUtil.createOpenFileIntent(context, downloadId);
                        if (openIntent != null) context.startActivity(openIntent
                                .setClass(context.getApplicationContext(), CertInstaller.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("from_download", true));
                        Log.d("DownloadUtil", "cert success");
                    }
                } else if (status == DownloadManager.STATUS_FAILED) {
                    // The credential retry applies only outside scoped-storage builds. There
                    // authRes stays false, so the failure snackbar always shows.
                    boolean authRes = !BuildVariant.isScopedStorageBuild();
                    if (authRes) {
                        int reason = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_REASON));
                        // For an HTTP error, DownloadManager stores the HTTP status code in
                        // COLUMN_REASON, so 401 means the server asked for authentication.
                        if (reason == 401) {
                            authRes = this.retryWithCredentials(context, downloadId);
                        } else
                            authRes = false;
                    }
                    // The snackbar is skipped only when retryWithCredentials has started a
                    // background retry.
                    if (!authRes)
                        NotificationHelper.showSnackbar(R.string.download_failed, -1);
                    // The failed entry is removed in every failure case, even while a retry runs,
                    // because a successful retry enqueues a new download with its own id.
                    removeDownload(context, downloadId);
                }
                cur.close();
            }
        }
    }

    /**
     * Reads the request values that enqueueDownload stored under this id. If they already carry an
     * "authorization" value, the failed attempt had credentials, so it returns false and the
     * caller shows the failure. Otherwise it runs authenticateDownload on a new thread, since that
     * sends a network request, and returns true at once.
     */
    private boolean retryWithCredentials(final Context context, long downloadId) {
        DownloadStore ds = new DownloadStore(context);
        final ContentValues values = ds.getValues(downloadId);
        String auth = values.getAsString("authorization");
        if (auth != null)
            return false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                authenticateDownload(context, values);
            }
        }).start();
        return true;
    }

    /**
     * Sends a HEAD to the original URL with the same cookie, referer and user agent to read the
     * server's Basic challenge. For a 401 with a header such as Basic realm="Files", the realm
     * "Files" and the URL's host are used to look up the username and password the WebView has
     * saved. The lookup, the cache update and the re-enqueue are posted to the main looper because
     * the WebView is created there.
     */
    private void authenticateDownload(Context context, ContentValues values) {
        HttpClient client = new HttpClient(values.getAsString(DownloadManager.COLUMN_URI));
        Map<String, String> headers = new HashMap<>(2);

        String cookie = values.getAsString("cookiedata");
        if (cookie != null) {
            headers.put("Cookie", cookie);
        }
        String referer = values.getAsString("referer");
        if (referer != null) {
            headers.put("Referer", referer);
        }
        client.setHeaders(headers);

        // The same user agent as the original request, so the server answers the HEAD as it
        // answered the download.
        client.setUserAgent(values.getAsString("useragent"));
        client.head();
        if (client.getResponseCode() == 401) {
            String wwwAuthenticate = client.getHeader("WWW-Authenticate");
            if (wwwAuthenticate != null) {
                // The greedy group takes everything between the quote after realm= and the last
                // quote in the header. For example, Basic realm="Files" yields Files.
                Pattern p = Pattern.compile("Basic realm=\"(.*)\"");
                Matcher matcher = p.matcher(wwwAuthenticate);
                if (matcher.find()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            String credentials = null;
                            String href = values.getAsString(DownloadManager.COLUMN_URI);
                            WebView webView = new WebView(context);
                            // Returns null when no credentials are saved for this host and realm,
                            // which leads to the failure snackbar below.
                            String[] auth = webView.getHttpAuthUsernamePassword(Uri.parse(href).getHost(), matcher.group(1));
                            if (auth != null) {
                                String authPair = auth[0] + ":" + auth[1];
                                // For example, the pair "user:pass" becomes "Basic dXNlcjpwYXNz".
                                // NO_WRAP keeps the header value free of line breaks.
                                credentials = "Basic " + Base64.encodeToString(authPair.getBytes(), Base64.NO_WRAP);
                            }

                            // The realm is recorded against the URL's parent path, or against the
                            // full URL when trimLastPathSegment returns null, in the shared
                            // AppState.cacheMap under the map's own lock.
                            String dir = AppUtil.trimLastPathSegment(href);
                            if (dir != null)
                                href = dir;
                            synchronized (AppState.cacheMap) {
                                AppState.cacheMap.put(href, matcher.group(1));
                            }
                            if (credentials == null) {
                                Log.d("DownloadUtil", "authenticateDownload credentials error");
                                NotificationHelper.showSnackbar(R.string.download_failed, -1);
                            } else {
                                // Putting the header into the same values makes enqueueDownload
                                // send an Authorization header on legacy builds and store these
                                // values under the new id. A second 401 then finds "authorization"
                                // set and does not retry again.
                                values.put("authorization", credentials);
                                DownloadUtil.enqueueDownload(context, values);
                            }
                        }
                    });
                } else {
                    Log.e("DownloadUtil", "authenticateDownload WWW-Authenticate format error");
                }
            } else {
                Log.e("DownloadUtil", "authenticateDownload WWW-Authenticate error");
            }
        } else {
            Log.e("DownloadUtil", "authenticateDownload head " + client.getResponseCode());
        }
    }

    /**
     * Decodes a data: URL on a new thread, writes it into the public Downloads folder and
     * registers it with DownloadManager as a completed download with a notification. Any exception
     * or OutOfMemoryError during parsing, decoding or writing ends in an error toast instead of a
     * crash. A null or empty fileName is replaced by a timestamped name with an extension taken
     * from the MIME type.
     */
    public static void saveDataUri(final Context context, final String dataUri, final String fileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long downloadId;
                try {
                    // The search starts at index 5, just past "data:", for the comma that ends the
                    // header. For "data:text/plain;base64,SGk=" it finds index 22, and no comma at
                    // all means an error toast.
                    int index = dataUri.indexOf(',', 5);
                    if (index == -1) {
                        NotificationHelper.showToastDelayed(context.getText(R.string.download_error), false, 0L);
                        return;
                    }
                    boolean isBase64 = false;

                    // In that example the header is "text/plain;base64". It is split into the type
                    // "text/plain" and the base64 flag. With no parameters the whole header is the
                    // type, and an empty header gives "".
                    String mimeType = dataUri.substring(5, index);
                    if (mimeType.contains(";")) {
                        String[] parts = mimeType.split(";");
                        mimeType = parts[0];
                        for (String p : parts) {
                            if ("base64".equals(p)) {
                                isBase64 = true;
                                break;
                            }
                        }
                    }

                    String tmpName = fileName;
                    if (tmpName == null || tmpName.isEmpty()) {
                        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                        if (ext == null)
                            ext = "bin";
                        // Local time with second resolution. Two saves in the same second get the
                        // same base name, and getDownloadFile then numbers the second one.
                        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                        tmpName = timeStamp + "." + ext;
                    } else {
                        // Leading dots are removed, and path separators and other reserved
                        // characters become underscores. For example, "..a/b?.txt" becomes
                        // "a_b_.txt", so the result neither starts with a dot nor contains a
                        // separator.
                        tmpName = tmpName.replaceAll("^\\.+", "");
                        tmpName = tmpName.replaceAll("[\\\\<>:'\"/\\|\\?\\*\\[\\]]", "_");
                    }

                    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // getDownloadFile picks a name not yet present in the folder, so an existing
                    // file is not overwritten while a free numbered name remains.
                    File file = getDownloadFile(storageDir, tmpName);
                    long size;
                    if (isBase64)
                        size = writeBase64Data(dataUri, index + 1, file);
                    else
                        size = writeUrlEncodedData(dataUri, index + 1, file);
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    // Both the title and the description are the final file name. The size is the
                    // byte count actually written, not the length of the encoded text.
                    downloadId = dm.addCompletedDownload(file.getName(), file.getName(), true, mimeType, file.getAbsolutePath(), size, true);
                    if (AppState.isStopped()) {
                        context.startActivity(new Intent(context, BrowserActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .setAction("ACTION.NOTIFY_DOWNLOAD")
                                .putExtra("extra_download_id", downloadId));
                    }
                } catch (Exception | OutOfMemoryError e) {
                    NotificationHelper.showToastDelayed(context.getText(R.string.download_error), false, 0L);
                }

            }
        }).start();
    }

    /**
     * Decodes in 8192-character slices so the whole payload is never decoded in one piece. 8192 is
     * a multiple of 4, so each slice except the last holds whole base64 groups and decodes on its
     * own; the padding can only be in the last slice. Returns the number of bytes written.
     */
    private static long writeBase64Data(String dataUri, int startIndex, File file) throws IOException {
        long totalBytes = 0;
        try (FileOutputStream fos = new FileOutputStream(file)) {
            final int blockSize = 8192;
            int len = dataUri.length();
            int start = startIndex;
            while (start < len) {
                int end = Math.min(start + blockSize, len);
                // A malformed slice throws IllegalArgumentException, which saveDataUri turns into
                // an error toast.
                byte[] raw = Base64.decode(dataUri.substring(start, end), Base64.DEFAULT);
                fos.write(raw);
                start = end;
                totalBytes += raw.length;
            }
            fos.flush();
        }

        return totalBytes;
    }

    /**
     * Decodes the percent-escaped body into memory, then writes it to the file and returns its
     * length. For example, "a%20b" is written as the three bytes a, space, b. A '%' with fewer
     * than two following bytes is written as is.
     */
    private static long writeUrlEncodedData(String dataUri, int index, File file) throws IOException {
        String encoded = dataUri.substring(index);
        // Each percent-escape is decoded to the byte it stands for; other characters are written
        // as UTF-8.
        byte[] in = encoded.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            int hex = -1;
            if (in[i] == '%' && i + 2 < in.length) {
                // Character.digit returns -1 for a non-hex character, and OR-ing in -1 keeps the
                // result negative. For example, "%4G" gives (4<<4)|-1 = -1, so the '%' is written
                // literally.
                hex = Character.digit(in[i + 1], 16) << 4 | Character.digit(in[i + 2], 16);
            }
            if (hex >= 0) {
                out.write(hex);
                // Skips the two hex digits; the loop's own increment then moves past them.
                i += 2;
            } else {
                out.write(in[i]);
            }
        }
        byte[] raw = out.toByteArray();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(raw);
            fos.flush();
        }
        return raw.length;
    }

    /**
     * A free name is used unchanged. Otherwise a counter goes before the last extension:
     * "report.pdf" becomes "report-1.pdf", then "report-2.pdf", and so on. Because the test is
     * index > 0, ".profile" counts as having no extension and becomes ".profile-1". If every
     * numbered name exists, the last one tried, "report-999.pdf", is returned.
     */
    private static File getDownloadFile(File storageDir, String fileName) {
        File file = new File(storageDir, fileName);
        if (file.exists()) {
            String filenameWithoutExtension;
            String extension = "";
            int index = fileName.lastIndexOf('.');
            if (index > 0) {
                filenameWithoutExtension = fileName.substring(0, index);
                extension = fileName.substring(index);
            } else {
                filenameWithoutExtension = fileName;
            }
            // try at most 999 numbered names
            for (int i = 1; i < 1000; i++) {
                fileName = String.format("%s-%d%s", filenameWithoutExtension, i, extension);
                file = new File(storageDir, fileName);
                if (!file.exists()) {
                    break;
                }
            }
        }
        return file;
    }

    /**
     * Parses Content-Disposition one ';' part at a time. Each part is tried as a base64 encoded
     * word, then as a plain filename=, then as filename*=. A later part overrides an earlier
     * match, but a decoded filename* ends the loop. Without any match, URLUtil.guessFileName
     * supplies the name. The extension is then checked against the MIME type, and reserved
     * characters are replaced.
     */
    public static String getFileNameFromDisposition(String href, String contentDisposition, String mimetype) {
        String fileName = null;

        if (contentDisposition != null && !contentDisposition.isEmpty()) {
            // Matches an encoded word of the form filename="=?utf-8?B?...?=" and captures the
            // base64 text. The decoded bytes are turned into a string with the platform default
            // charset.
            Pattern base64NamePattern = Pattern.compile("\\s*filename\\s*=\\s*\"?=\\?utf-8\\?B\\?([A-Za-z0-9\\+/=]*)\\?=", Pattern.CASE_INSENSITIVE);
            Pattern namePattern = Pattern.compile("\\s*filename\\s*=\\s*\"?([^\"]*)", Pattern.CASE_INSENSITIVE);
            // Matches charset'language'value. For example, filename*=UTF-8''na%C3%AFve.txt gives
            // the charset UTF-8 and decodes to naïve.txt.
            Pattern extendedNamePattern = Pattern.compile("\\s*filename\\s*\\*=\\s*(\\S+)\\s*'.?'\\s*(.+)", Pattern.CASE_INSENSITIVE);
            String[] parts = contentDisposition.split(";");
            for (String p : parts) {

                Matcher matcher = base64NamePattern.matcher(p);
                // If the base64 text fails to decode, the exception is swallowed and the same part
                // falls through to the plain filename pattern.
                if (matcher.find()) {
                    try {
                        fileName = new String(Base64.decode(matcher.group(1), Base64.DEFAULT));
                        continue;
                    } catch (Exception e) {

                    }
                }

                matcher = namePattern.matcher(p);
                if (matcher.find()) {
                    fileName = matcher.group(1);
                    continue;
                }

                matcher = extendedNamePattern.matcher(p);
                if (matcher.find()) {
                    try {
                        String encoding = matcher.group(1);
                        // An unknown charset name throws; the exception is swallowed and the loop
                        // goes on to the next part.
                        fileName = URLDecoder.decode(matcher.group(2), encoding);
                        break;
                    } catch (Exception e) {

                    }
                }
            }
        }

        if (fileName == null) {
            fileName = URLUtil.guessFileName(href, contentDisposition, mimetype);
        }

        // The extension is the lowercased text after the last dot, or empty. Names without an
        // extension, or whose extension does not map back to a specific declared type, get the
        // type's extension appended. For example, "photo" served as image/png becomes "photo.png",
        // and "file.txt" served as image/png becomes "file.txt.png". A null or octet-stream type
        // leaves an existing extension alone.
        String ext = "";
        int pos = fileName.lastIndexOf('.');
        if (pos > -1) {
            ext = fileName.substring(pos + 1).toLowerCase();
        }
        if (ext.isEmpty() || (mimetype != null && !"application/octet-stream".equals(mimetype) && !mimetype.equals(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)))) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
            if (extension != null && !extension.isEmpty()) {
                fileName += "." + extension;
            }
        }

        // Uses the same reserved-character set as saveDataUri; leading dots are not stripped here.
        fileName = fileName.replaceAll("[\\\\<>:'\"/\\|\\?\\*\\[\\]]", "_");

        return fileName;
    }

    /**
     * Only the generic octet-stream type is replaced, using the text after the last '.' of the
     * whole href. For example, ".../a.PDF" gives "pdf" and so application/pdf. When the last dot
     * sits in the host or the query, the longer suffix normally has no mapping and the original
     * type is kept.
     */
    public static String resolveMimeType(String href, String mimeType) {
        String extension;
        String mime = mimeType;
        if ("application/octet-stream".equals(mimeType) && href != null) {
            extension = "";
            int pos = href.lastIndexOf('.');
            if (pos > -1) {
                extension = href.substring(pos + 1).toLowerCase();
            }
            if (!extension.isEmpty()) {
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mime == null || mime.isEmpty())
                    mime = mimeType;
            }
        }
        return mime;
    }

    /**
     * The injected script reaches convertBlobToDataUri through a JavaScript object named
     * BlobInterface. The pending URL and WebView are static, so only one blob fetch is tracked at
     * a time; a second fetchBlobLink before the first answer overwrites them.
     */
    public static class BlobDownloadBridge {

        private static String pendingUrl;
        private static WebView pendingWebView;
        private final Context context;

        public BlobDownloadBridge(Context ctx) {
            this.context = ctx;
        }

        /**
         * The generated script finds the first anchor whose href contains the URL, reads its
         * download attribute and bvdownload flag, and fetches the blob with XMLHttpRequest. It
         * then turns the blob into a data URL with FileReader and hands it to the bridge. Non-200
         * responses and thrown exceptions report the string 'error'. Quotes and backslashes in the
         * URL are escaped by toCssString inside the selector and by toJsString in both script
         * literals.
         */
        public static void fetchBlobLink(String url, WebView view) {
            pendingUrl = url;
            pendingWebView = view;
            String js = "(function() {" +
                    "   try{" +
                    "       var link = document.querySelector(" + toJsString("a[href*=" + toCssString(url) + "]") + ");" +
                    "       var fileName = link ? link.getAttribute('download') : null;" +
                    "       var isF = link ? link.getAttribute('bvdownload') == 1 : null;" +
                    "       var xhr = new XMLHttpRequest();" +
                    "       xhr.open('GET', " + toJsString(url) + ", true);" +
                    "       xhr.responseType = 'blob';" +
                    "       xhr.onloadend = function(e) {" +
                    "           var doneCallWebview = false;" +
                    "            if (this.status == 200) {" +
                    "               doneCallWebview = true;" +
                    "               var blob = this.response;" +
                    "               var reader = new FileReader();" +
                    "               reader.readAsDataURL(blob);" +
                    "               reader.onloadend = function() {" +
                    "                   BlobInterface.convertBlobToDataUri(reader.result,fileName,isF);" +
                    "               };" +
                    "           }" +
                    "           if(!doneCallWebview) {" +
                    "               BlobInterface.convertBlobToDataUri('error',null,isF);" +
                    "           }" +
                    "       };" +
                    "       xhr.error = function(e) {" +
                    "           BlobInterface.convertBlobToDataUri('error',null,isF);" +
                    "       };" +
                    "       xhr.send();" +
                    "   } catch(e) {" +
                    "       BlobInterface.convertBlobToDataUri('error',null,isF);" +
                    "   }" +
                    "})();";
            // evaluateJavascript must run on the WebView's UI thread, and the result callback is
            // null because the answer arrives through the bridge.
            view.evaluateJavascript(js, null);
        }

        /**
         * JavascriptInterface methods run on a WebView background thread, not the main thread.
         * That is why the blob revocation, which calls evaluateJavascript, is posted to the main
         * looper. Strings that are neither 'error' nor start with "data:" return early.
         */
        @JavascriptInterface
        public void convertBlobToDataUri(String dataUri, String fileName, String isF) {
            if (dataUri == null)
                return;
            if ("error".equals(dataUri)) {
                NotificationHelper.showToastDelayed(context.getText(R.string.download_error), false, 1500L);
            } else {
                if (!dataUri.startsWith("data:"))
                    return;
                DownloadUtil.saveDataUri(this.context, dataUri, fileName);
            }
            // After a saved or failed fetch, a link marked bvdownload="1" has its blob URL revoked
            // and is removed from the page. The pending fields are cleared in either case.
            if (pendingUrl != null && pendingWebView != null) {
                if ("true".equals(isF)) {
                    final String url = pendingUrl;
                    final WebView view = pendingWebView;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            revokeBlobUrl(url, view);
                        }
                    });
                }
                pendingUrl = null;
                pendingWebView = null;
            }
        }
    }

    /**
     * Releases the blob URL in the page and removes the first anchor whose href contains it. The
     * URL is escaped the same way as in fetchBlobLink.
     */
    public static void revokeBlobUrl(String href, WebView view) {
        String js = "(function() {" +
                "   URL.revokeObjectURL(" + toJsString(href) + ");" +
                "   var link = document.querySelector(" + toJsString("a[href*=" + toCssString(href) + "]") + ");" +
                "   if (link) link.remove();" +
                "})();";
        view.evaluateJavascript(js, null);
    }

    private static String toJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2).append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\'' || c == '"' || c == '\\' || c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('\'').toString();
    }

    /**
     * Produces a double-quoted CSS string. Backslashes are escaped first so that the backslashes
     * added before quotes are not doubled. For example, a"b becomes "a\"b".
     */
    private static String toCssString(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * VPN-path download, run on the worker thread that enqueueDownload starts. It needs free space
     * of at least the declared size, or 10 MiB when "total_bytes" is absent. It fetches directly
     * into a unique file under Downloads with a 10 MiB cap and registers the result with
     * DownloadManager. On failure it shows a snackbar and deletes any partial file; a null folder
     * or too little space gives the storage-error snackbar.
     */
    private static void downloadToPublicStorage(Context context, ContentValues values) {
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Long maxSize = values.getAsLong("total_bytes");
        if (maxSize == null)
            maxSize = 10 * 1024 * 1024L;
        if (storageDir != null && (storageDir.getUsableSpace() >= maxSize)) {
            File file = getDownloadFile(storageDir, values.getAsString("hint"));
            HttpClient client = new HttpClient(values.getAsString(DownloadManager.COLUMN_URI));
            client.setUserAgent(values.getAsString("useragent"));

            Map<String, String> headers = new ArrayMap<>(2);
            String cookie = values.getAsString("cookiedata");
            if (cookie != null && !cookie.isEmpty()) {
                headers.put("Cookie", cookie);
            }
            String referer = values.getAsString("referer");
            if (referer != null && !referer.isEmpty()) {
                headers.put("Referer", referer);
            }
            client.setHeaders(headers);
            client.setOutputFile(file);
            // The cap holds even when no size was declared; that case passes the size check in
            // enqueueDownload.
            client.setMaxLength(10 * 1024 * 1024L);
            if (client.get()) {
                String contentType = client.getHeader("Content-Type");
                // A missing, empty or generic Content-Type falls back to the mimetype saved with
                // the request.
                if (contentType == null || contentType.isEmpty() || "application/octet-stream".equals(contentType))
                    contentType = values.getAsString("mimetype");
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // Unlike saveDataUri, the description here is the source URL. The size is the
                // file's actual length on disk.
                long downloadId = dm.addCompletedDownload(file.getName(), values.getAsString(DownloadManager.COLUMN_URI), true, contentType, file.getPath(), file.length(), true);
                if (AppState.isStopped()) {
                    context.startActivity(new Intent(context, BrowserActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .setAction("ACTION.NOTIFY_DOWNLOAD")
                            .putExtra("extra_download_id", downloadId));
                }
            } else {
                NotificationHelper.showSnackbar(R.string.notification_download_failed, -1);
                if (file.exists()) {
                    file.delete();
                }
            }
        } else {
            NotificationHelper.showSnackbar(R.string.vpn_download_storage_error, -1);
        }
    }

    public static long enqueueDownload(final Context context, final ContentValues values) {
        // The VPN path needs all of these: a legacy build, the "download_for_vpn" preference on
        // (its default comes from isVpnDownloadEnabled), Android 7 to 9, and a cellular network.
        // This branch always returns -1 and stores nothing in DownloadStore, so a later 401 cannot
        // be retried.
        if (BuildVariant.isLegacyBuild() && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("download_for_vpn", DownloadUtil.isVpnDownloadEnabled()) && DownloadUtil.isAndroidNougatToPie() && AppUtil.hasCellularNetwork(context)) {
            Long size = values.getAsLong("total_bytes");
            // 10485760 is 10 * 1024 * 1024. A declared size of zero or less, or of 10 MiB or more,
            // is refused at once; an undeclared size is allowed and capped later.
            if (size != null && (size <= 0 || size >= 10485760))
                NotificationHelper.showSnackbar(R.string.vpn_download_size_over, -1);
            else {
                // The flag limits the VPN path to one download at a time; the class lock guards the
                // check and the set.
                synchronized (DownloadUtil.class) {
                    if (vpnDownloadBusy) {
                        NotificationHelper.showSnackbar(R.string.vpn_download_multipe_error, -1);
                        return -1;
                    } else
                        vpnDownloadBusy = true;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadToPublicStorage(context, values);
                        vpnDownloadBusy = false;
                    }
                }).start();
            }
            return -1;
        }
        // System DownloadManager path. The returned id identifies the completion broadcast that
        // onReceive handles.
        Uri uri = Uri.parse(values.getAsString(DownloadManager.COLUMN_URI));
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Non-legacy builds always aim at the public Downloads folder here. The scoped-storage
        // branch below can replace that with the app's own files folder, because a later
        // destination call overrides an earlier one.
        if (!BuildVariant.isLegacyBuild())
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, values.getAsString("hint"));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setMimeType(values.getAsString("mimetype"));
        request.setDescription(values.getAsString(DownloadManager.COLUMN_URI));
        Integer visibility = values.getAsInteger("visibility");
        if (visibility == null)
            visibility = DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED;

        // Hidden downloads on scoped-storage builds on Android 10+ go to the app-specific external
        // files folder. On legacy builds, PKCS#12 files are forced hidden and kept out of the
        // Downloads UI. They get a public Downloads destination only on Android 7+, so older
        // versions use DownloadManager's default location.
        if (BuildVariant.isScopedStorageBuild() && visibility == DownloadManager.Request.VISIBILITY_HIDDEN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, values.getAsString("hint"));
        } else if (BuildVariant.isLegacyBuild()) {
            if ("application/x-pkcs12".equals(values.getAsString("mimetype"))) {
                visibility = DownloadManager.Request.VISIBILITY_HIDDEN;
                request.setVisibleInDownloadsUi(false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, values.getAsString("hint"));
            } else {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, values.getAsString("hint"));
            }
        }

        // The value is the one from the request values, or VISIBLE_NOTIFY_COMPLETED by default,
        // unless the PKCS#12 branch forced it to hidden.
        request.setNotificationVisibility(visibility);
        String ref = values.getAsString("referer");
        if (ref != null && ref.length() > 0)
            request.addRequestHeader("Referer", ref);
        String cookie = values.getAsString("cookiedata");
        if (cookie != null && cookie.length() > 0)
            request.addRequestHeader("Cookie", cookie);
        request.addRequestHeader("User-Agent", values.getAsString("useragent"));

        if (BuildVariant.isLegacyBuild()) {
            String authorization = values.getAsString("authorization");
            if (authorization != null && authorization.length() > 0)
                request.addRequestHeader("Authorization", authorization);
        }
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // On legacy builds the full request values are stored under the new id. This lets
        // onReceive rebuild the request, with credentials, after a 401.
        if (BuildVariant.isLegacyBuild()) {
            long downloadId = dm.enqueue(request);
            DownloadStore ds = new DownloadStore(context);
            ds.replace(downloadId, values);
            return downloadId;
        } else
            return dm.enqueue(request);

    }

    /**
     * Serves as the default of the "download_for_vpn" preference; true only when
     * isAndroidNougatToPie is.
     */
    public static boolean isVpnDownloadEnabled() {

        return isAndroidNougatToPie();
    }

    /**
     * Returns a cursor on its first row, or null when DownloadManager has no entry for the id; an
     * empty cursor is closed before null is returned. The caller owns and must close a non-null
     * cursor.
     */
    public static Cursor queryDownload(Context context, long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cur = dm.query(query);
        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
            } else {
                cur.close();
                cur = null;
            }
        }
        return cur;
    }

    public static Intent createOpenFileIntent(Context context, long downloadId) {
        Intent intent;
        Cursor cur = DownloadUtil.queryDownload(context, downloadId);
        if (cur != null) {
            Uri uri;
            String mimeType = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
            if ("application/vnd.android.package-archive".equals(mimeType) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageInfo packageInfo = null;
                try {
                    packageInfo = context.getPackageManager().getPackageInfo("jp.co.obranix.business.ifilter.gpr", PackageManager.GET_PERMISSIONS);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                if (!Arrays.asList(packageInfo.requestedPermissions).contains("android.permission.REQUEST_INSTALL_PACKAGES")) {
                    cur.close();
                    return null;
                }
            }
            if (!BuildVariant.isDownloadManagerDisabled()) {
                if (BuildVariant.isScopedStorageBuild() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    uri = Uri.parse(cur.getString(cur.getColumnIndex("mediaprovider_uri")));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String path = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    String authority = "jp.co.obranix.business.ifilter.browser.fileprovider";
                    if (BuildVariant.isScopedStorageBuild())
                        authority = "jp.co.obranix.consumer.ifilter.browser.fileprovider";
                    uri = FileProvider.getUriForFile(context, authority, new File(Uri.parse(path).getPath()));
                } else {
                    String path = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    uri = Uri.fromFile(new File(path));
                }
                intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType);
                cur.close();
                if (intent.resolveActivity(context.getPackageManager()) != null)
                    return intent;
            } else {
                cur.close();
            }
        }
        return null;
    }

    /**
     * Returns null when DownloadManager has no entry for the id.
     */
    public static String getDownloadTitle(Context context, long downloadId) {
        String downloadTitle = null;

        Cursor cur = DownloadUtil.queryDownload(context, downloadId);
        if (cur != null) {
            downloadTitle = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_TITLE));
            cur.close();
        }

        return downloadTitle;
    }

    public static void removeDownload(Context context, long downloadId) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // DownloadManager.remove also deletes any downloaded file, partial or complete, along with
        // the entry.
        dm.remove(downloadId);
    }

    /**
     * Returns false only for the three disabled states, so default and enabled both count as
     * enabled. getApplicationEnabledSetting throws IllegalArgumentException if that package is not
     * installed.
     */
    public static boolean isDownloadProviderEnabled() {
        PackageManager pm = AppState.appContext.getPackageManager();
        String downloadProviderPackage = "com.android.providers.downloads";
        int providerState = pm.getApplicationEnabledSetting(downloadProviderPackage);
        if (providerState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || providerState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || providerState == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
            return false;
        }
        return true;
    }

    /**
     * True only on legacy builds running API 24 to 28; Android 10 and later are excluded.
     */
    public static boolean isAndroidNougatToPie() {
        if (BuildVariant.isLegacyBuild() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q))
            return true;
        return false;
    }

    /**
     * Reads the download attribute of the first anchor that has one and whose href contains the
     * URL, then passes the URL itself to saveDataUri with that name. saveDataUri parses from index
     * 5, so the URL is expected to start with "data:".
     */
    public static void downloadFromPageLink(Context context, String url, WebView view) {
        String js = "(function() {" +
                "var link = document.querySelector(" + toJsString("a[download][href*=" + toCssString(url) + "]") + ");" +
                "return link ? link.getAttribute('download') : null;" +
                "})();";
        view.evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // evaluateJavascript returns its result JSON-encoded: a string arrives quoted, and
                // null arrives as "null". Only the outer quotes are removed and JSON escapes
                // remain. For example, a name a"b arrives as a\"b, which the sanitizing in
                // saveDataUri turns into a__b.
                String fileName = (s != null && !"null".equals(s)) ? s.replaceAll("^\"|\"$", "") : null;
                saveDataUri(context, url, fileName);
            }
        });
    }
}
