/*
 * Tests DownloadUtil, the receiver for finished downloads, along with its static helpers for data:
 * URLs, file names and MIME types. Two Robolectric shadows replace the system parts it reads:
 * RowShadow answers every DownloadManager query with the single row in its static field, and
 * AuthWebView returns fixed HTTP-auth credentials. Each test that calls complete sets
 * RowShadow.row first, because the static field otherwise keeps the previous test's row. Work that
 * finishes off the main thread is awaited by polling the shadow DownloadManager's counts, for at
 * most 5 seconds per wait.
 */
package jp.co.obranix.consumer.ifilter.http_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import app.sync.DownloadStore;
import jp.co.obranix.consumer.ifilter.clientauth.CertInstaller;

/** Finished downloads: data: URLs saved under their name, certificates to the installer, 401 re-sent with Basic. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DownloadUtilTest.RowShadow.class, DownloadUtilTest.AuthWebView.class})
public class DownloadUtilTest {
    /** The download provider's row (Robolectric's has no media type or reason): status, type, reason, file. */
    @Implements(DownloadManager.class)
    public static class RowShadow extends ShadowDownloadManager {
        /**
         * Values in column order: status, media type, reason, local URI; addRow needs exactly
         * four.
         */
        static Object[] row;

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // The query's id filter is ignored, so any download id reads the same row.
            MatrixCursor c = new MatrixCursor(new String[] {DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_URI});
            c.addRow(row);
            return c;
        }
    }

    /** The WebView's saved HTTP-auth credentials: u / p for every host. */
    @Implements(WebView.class)
    public static class AuthWebView extends ShadowWebView {
        @Implementation
        protected String[] getHttpAuthUsernamePassword(String host, String realm) {
            // Returns the same pair for any host or realm, so the 401 retry always finds
            // credentials.
            return new String[] {"u", "p"};
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    // The public Downloads directory, where dataUrlIsSavedWithItsName expects the saved files.
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    // Delivers the completion broadcast straight to a new receiver instance, with id as the
    // finished download.
    private void complete(long id) {
        new DownloadUtil().onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    @Test
    public void dataUrlIsSavedWithItsName() throws Exception {
        downloads.mkdirs();
        DownloadManager dm = app.getSystemService(DownloadManager.class);

        // The first URL is base64 and the second percent-encoded; the asserts give their decoded
        // contents. Each save is awaited before the next, so the first file exists when the second
        // picks its name.
        DownloadUtil.saveDataUri(app, "data:text/plain;base64,SGVsbG8=", "hello.txt");
        for (int i = 0; i < 50 && shadowOf(dm).getCompletedDownloadsCount() < 1; i++) Thread.sleep(100);
        DownloadUtil.saveDataUri(app, "data:text/plain,Hi%20there", "hello.txt");
        for (int i = 0; i < 50 && shadowOf(dm).getCompletedDownloadsCount() < 2; i++) Thread.sleep(100);

        assertEquals("Hello", new String(Files.readAllBytes(new File(downloads, "hello.txt").toPath())));
        // A second save under the same name does not overwrite the first: it gets -1 before the
        // extension.
        assertEquals("Hi there", new String(Files.readAllBytes(new File(downloads, "hello-1.txt").toPath())));
    }

    @Test
    public void finishedPkcs12DownloadOpensTheCertificateInstaller() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Download"); // the provider's root
        dir.mkdirs();
        File p12 = new File(dir, "client.p12");
        // One byte is enough, since the test checks only the intent and not the file's content.
        Files.write(p12.toPath(), new byte[] {1});
        // FileProvider caches its path setup statically; clearing the cache makes this test's
        // external storage root apply.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // paths of an earlier test
        RowShadow.row = new Object[] {DownloadManager.STATUS_SUCCESSFUL, "application/x-pkcs12", 0, Uri.fromFile(p12).toString()};

        // Id 5 is arbitrary, because RowShadow ignores the query.
        complete(5);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CertInstaller.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("from_download", false));
        // The file is handed over as a content URI under this file provider authority, not as the
        // file: URI from the row.
        assertEquals("jp.co.obranix.business.ifilter.browser.fileprovider", started.getData().getAuthority());
        assertEquals("application/x-pkcs12", started.getType());
    }

    @Test
    public void a401FailureIsReEnqueuedOnceWithBasicCredentials() throws Exception {
        // a literal reply: the JDK's client keeps header names as sent (Android's are case-blind)
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // A one-shot server thread: it accepts a single connection, reads request headers up to
        // the blank line, and answers 401 with a Basic challenge and an empty body.
        new Thread(() -> {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                while (!in.readLine().isEmpty()) { }
                s.getOutputStream().write(("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"files\"\r\n"
                        + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).start();
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        try {
            ContentValues values = new ContentValues();
            values.put("uri", "http://127.0.0.1:" + server.getLocalPort() + "/f.pdf");
            values.put("mimetype", "application/pdf");
            values.put("hint", "f.pdf");
            values.put("useragent", "UA");
            // DownloadStore keeps the first request's URL, type, file name hint and user agent
            // under id 7, and the retry is expected to be rebuilt from them.
            new DownloadStore(app).replace(7, values);
            // A failed row with reason 401 is what triggers the retry.
            RowShadow.row = new Object[] {DownloadManager.STATUS_FAILED, "application/pdf", 401, null};

            complete(7);
            // Polls until a request is enqueued, idling the main looper each round so work the
            // receiver posts there can run.
            for (int i = 0; i < 50 && shadowOf(dm).getRequestCount() == 0; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.close();
        }
        // Exactly one re-sent request is expected, carrying an Authorization header with the Basic
        // scheme built from AuthWebView's credentials.
        assertEquals(1, shadowOf(dm).getRequestCount());
        long retried = 0; // Robolectric's first download id
        assertTrue(shadowOf(shadowOf(dm).getRequest(retried)).getRequestHeaders()
                .contains(Pair.create("Authorization", "Basic dTpw")));

        // the re-sent download carries its Authorization: a second 401 removes it and sends none again
        complete(retried);
        // A fixed wait, since here the expected outcome is that nothing new is enqueued.
        Thread.sleep(300);
        assertEquals(0, shadowOf(dm).getRequestCount());
    }

    @Test
    public void namesComeFromContentDispositionAndTypesFromTheExtension() {
        // Registers pdf and txt in the shadow MIME map so the name and type checks below can map
        // them.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");

        // An RFC 5987 filename* value is percent-decoded as UTF-8.
        assertEquals("\u3042.pdf", DownloadUtil.getFileNameFromDisposition("http://h/x",
                "attachment; filename*=UTF-8''%E3%81%82.pdf", "application/pdf"));
        // A quoted filename holding an RFC 2047 encoded word is decoded; a_b.txt is the expected
        // result.
        assertEquals("a_b.txt", DownloadUtil.getFileNameFromDisposition("http://h/x",
                "attachment; filename=\"=?utf-8?B?YS9iLnR4dA==?=\"", "text/plain"));
        // When a name's extension does not match the given type, the type's extension is appended
        // rather than swapped in.
        assertEquals("report.php.pdf", DownloadUtil.getFileNameFromDisposition("http://h/x",
                "attachment; filename=\"report.php\"", "application/pdf"));
        // The URL's extension is matched regardless of case and replaces the generic
        // application/octet-stream; a specific server type such as text/html is kept even when the
        // extension says pdf.
        assertEquals("application/pdf", DownloadUtil.resolveMimeType("http://h/a.PDF", "application/octet-stream"));
        assertEquals("text/html", DownloadUtil.resolveMimeType("http://h/a.pdf", "text/html"));
    }
}
