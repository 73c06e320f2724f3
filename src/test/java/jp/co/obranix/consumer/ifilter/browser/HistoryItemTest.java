/*
 * Checks the star on history rows against the bookmark store. A row from the history page
 * bookmarks an unbookmarked page. On an xlarge configuration, unstarring a bookmarked row opens
 * the edit page, and OK there renames the bookmark. A directly built row for a distributed
 * bookmark keeps its star and shows a toast. Both helpers produce a star ready to click, either by
 * building a row or by laying out the page's list.
 */
package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import jp.co.obranix.business.ifilter.gpr.R;

/** The history page's star bookmarks a page or opens its edit page; a distributed bookmark stays. */
@RunWith(RobolectricTestRunner.class)
public class HistoryItemTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a row outside any list, enables its star, and seeds the checked state from the store
     * so a click starts from the real bookmark state.
     */
    private CompoundButton star(String url, String title) {
        HistoryItem item = new HistoryItem(app, url, title);
        item.setStarEnabled(true);
        item.setIsBookmark(Bookmarks.isBookMarked(app.getContentResolver(), url));
        return (CompoundButton) item.findViewById(R.id.star);
    }

    private HistoryItem firstRow(BrowserHistoryPage page) {
        ListView list = page.getListView();
        // A list view only creates child rows during layout, so it is measured and laid out at 480
        // by 800 before `getChildAt(0)` can return the first row.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return (HistoryItem) list.getChildAt(0);
    }

    @Test
    public void theStarOfAHistoryRowSavesTheBookmark() {
        // Records one visit so the history page has exactly one row to star.
        BrowserFunc.updateVisitedHistory(app.getContentResolver(), "http://page.example/", "Page", 1000L, true);
        BrowserHistoryPage page = Robolectric.buildActivity(BrowserHistoryPage.class).setup().get();
        firstRow(page).findViewById(R.id.star).performClick();
        assertEquals(app.getString(R.string.bookmark_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(Bookmarks.isBookMarked(app.getContentResolver(), "http://page.example/"));
    }

    /** On a large screen unstarring a bookmarked row opens its edit page; OK there renames it. */
    @Test
    @Config(qualifiers = "xlarge")
    public void onALargeScreenUnstarringEditsTheBookmark() {
        BrowserFunc.updateVisitedHistory(app.getContentResolver(), "http://page.example/", "Page", 1000L, true);
        // Bookmarks the same URL first, so the row's star starts checked and the click unstars it.
        Bookmarks.addBookmark(null, app.getContentResolver(), "http://page.example/", "Page", null, null);
        BrowserHistoryPage page = Robolectric.buildActivity(BrowserHistoryPage.class).setup().get();
        firstRow(page).findViewById(R.id.star).performClick();
        // The edit page is not started by the framework here; its intent is taken from the shadow
        // and launched as its own activity.
        Intent edit = shadowOf(page).getNextStartedActivity();
        AddBookmarkPage editor = Robolectric.buildActivity(AddBookmarkPage.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText("Renamed");
        editor.findViewById(R.id.ok).performClick();
        assertTrue(editor.isFinishing());
        // The stored title must now be the edited one, proving that OK wrote the change back.
        assertEquals("Renamed", Bookmarks.getBookmark(app.getContentResolver(), "http://page.example/", null).getString("title"));
    }

    @Test
    public void unstarringADistributedBookmarkKeepsIt() {
        // The distributed bookmark is added through its own call, unlike the ordinary bookmarks
        // above.
        Bookmarks.addDistBookmark(app.getContentResolver(), "http://dist.example/", "Dist", 0);
        CompoundButton star = star("http://dist.example/", "Dist");
        star.performClick();
        // The star stays checked after the click, and the store is expected to keep the entry.
        assertTrue(star.isChecked());
        assertEquals(app.getString(R.string.bookmark_dist_cannot_remove), ShadowToast.getTextOfLatestToast());
    }
}
