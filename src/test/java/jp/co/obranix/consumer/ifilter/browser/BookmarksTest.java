package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.device.UrlConfig;

import jp.co.obranix.business.ifilter.gpr.R;

/** User and distributed bookmarks on the app's provider. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    @Test
    public void aUserBookmarkIsSavedOnceAndRemoved() {
        Bookmarks.addBookmark(app, cr, "http://user.example/", "User", null, null);
        assertEquals(app.getString(R.string.bookmark_saved), ShadowToast.getTextOfLatestToast());
        Bookmarks.addBookmark(app, cr, "http://user.example/", "User", null, null);
        assertEquals(app.getString(R.string.bookmark_already_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(Bookmarks.isBookMarked(cr, "http://user.example/"));
        Bookmarks.removeFromBookmarks(app, cr, "http://user.example/", "User");
        assertFalse(Bookmarks.isBookMarked(cr, "http://user.example/"));
    }

    @Test
    public void aRowOfTheUrlWithNoTitleDoesNotStopTheBookmark() {
        ContentValues untitled = new ContentValues();
        untitled.put("url", "http://untitled.example/");
        untitled.put("bookmark", 1);
        cr.insert(UrlConfig.bookmarksUri, untitled);
        Bookmarks.addBookmark(app, cr, "http://untitled.example/", "Named", null, null);
        assertEquals(app.getString(R.string.bookmark_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDistributedBookmarkIsNotRemovedAsAUserOne() {
        Bookmarks.addDistBookmark(cr, "http://dist.example/", "Dist", 7);
        Bookmarks.removeFromBookmarks(null, cr, "http://dist.example/", "Dist");
        assertTrue(Bookmarks.isDistBookmarkUrl(cr, "http://dist.example/"));
        Bookmarks.removeAllDistBookmarks(cr);
        assertFalse(Bookmarks.isDistBookmarkUrl(cr, "http://dist.example/"));
    }
}
