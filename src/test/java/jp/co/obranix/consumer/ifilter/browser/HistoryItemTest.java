package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.co.obranix.business.ifilter.gpr.R;

/** The star of a history row for a known page bookmarks it; a distributed bookmark stays. */
@RunWith(RobolectricTestRunner.class)
public class HistoryItemTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private CompoundButton star(String url, String title) {
        HistoryItem item = new HistoryItem(app, url, title);
        item.setStarEnabled(true);
        item.setIsBookmark(Bookmarks.isBookMarked(app.getContentResolver(), url));
        return (CompoundButton) item.findViewById(R.id.star);
    }

    @Test
    public void theStarAddsTheBookmark() {
        star("http://page.example/", "Page").performClick();
        assertTrue(Bookmarks.isBookMarked(app.getContentResolver(), "http://page.example/"));
    }

    @Test
    public void unstarringADistributedBookmarkKeepsIt() {
        Bookmarks.addDistBookmark(app.getContentResolver(), "http://dist.example/", "Dist", 0);
        CompoundButton star = star("http://dist.example/", "Dist");
        star.performClick();
        assertTrue(star.isChecked());
        assertEquals(app.getString(R.string.bookmark_dist_cannot_remove), ShadowToast.getTextOfLatestToast());
    }
}
