package jp.co.obranix.consumer.ifilter.http_client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A data: URL is saved in Downloads under its name (a taken name gets "-1") and registered. */
@RunWith(RobolectricTestRunner.class)
public class DownloadUtilTest {
    @Test
    public void dataUrlIsSavedWithItsName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        DownloadManager dm = app.getSystemService(DownloadManager.class);

        DownloadUtil.saveDataUri(app, "data:text/plain;base64,SGVsbG8=", "hello.txt");
        for (int i = 0; i < 50 && shadowOf(dm).getCompletedDownloadsCount() < 1; i++) Thread.sleep(100);
        DownloadUtil.saveDataUri(app, "data:text/plain,Hi%20there", "hello.txt");
        for (int i = 0; i < 50 && shadowOf(dm).getCompletedDownloadsCount() < 2; i++) Thread.sleep(100);

        assertEquals("Hello", new String(Files.readAllBytes(new File(downloads, "hello.txt").toPath())));
        assertEquals("Hi there", new String(Files.readAllBytes(new File(downloads, "hello-1.txt").toPath())));
    }
}
