/*
 * Exercises DownloadStore's replace, getValues and delete on rows keyed by download id, using the
 * Robolectric application context.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The download bookkeeping that DownloadUtil keeps per download id (SQLite, table download_t). */
@RunWith(RobolectricTestRunner.class)
public class DownloadStoreTest {
    private static ContentValues row(String uri) {
        ContentValues v = new ContentValues();
        v.put("uri", uri);
        v.put("mimetype", "application/pdf");
        v.put("visibility", 1);
        v.put("total_bytes", 42);
        return v;
    }

    @Test
    public void rowsAreKeptReplacedAndDeletedById() {
        DownloadStore store = new DownloadStore(RuntimeEnvironment.getApplication());
        // Calling replace a second time on id 7 overwrites that row instead of adding one, so
        // getValues(7) later returns the z.pdf uri.
        store.replace(7, row("https://a.test/x.pdf"));
        store.replace(8, row("https://a.test/y.pdf"));
        store.replace(7, row("https://a.test/z.pdf"));

        ContentValues got = store.getValues(7);
        assertEquals("https://a.test/z.pdf", got.getAsString("uri"));
        assertEquals(42, (int) got.getAsInteger("total_bytes"));
        // An id that was never stored gives null, not an empty ContentValues.
        assertNull(store.getValues(9));

        assertEquals(1, store.delete(7L));
        assertNull(store.getValues(7));
        // By this point only the row for id 8 is left; delete(null) removes it and returns the
        // count 1.
        assertEquals(1, store.delete(null));
        assertNull(store.getValues(8));
    }
}
