/*
 * Drives the search overlay activity under Robolectric. Each run is rebuilt from an intent that
 * carries a page address and the select-all flag. The test checks that the text starts fully
 * selected, then that opening the menu, tapping outside and long-pressing Back each end with their
 * own result. It finally checks that the manifest routes ACTION_SEARCH to the browser activity
 * with searchable metadata.
 */
package jp.co.obranix.consumer.ifilter.browser.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.co.obranix.business.ifilter.gpr.R;

/** The search box opens on the given text, selected, and tells its caller how it was left. */
@RunWith(RobolectricTestRunner.class)
public class SearchViewActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds and resumes a new activity, so every scenario below starts untouched rather
     * than from one already finished.
     */
    private SearchViewActivity open() {
        return Robolectric.buildActivity(SearchViewActivity.class, new Intent(app, SearchViewActivity.class)
                .setData(Uri.parse("http://page.example/")).putExtra(SearchViewActivity.SELECT_ALL, true)).setup().get();
    }

    @Test
    public void theTextStartsSelectedAndMenuTapOutsideAndLongBackAnswer() {
        SearchViewActivity box = open();
        // The query field belongs to the platform SearchView, so it is found by its framework id
        // name, not by an app resource.
        TextView text = box.findViewById(app.getResources().getIdentifier("android:id/search_src_text", null, null));
        assertEquals("http://page.example/", text.getText().toString());
        assertEquals(text.length(), text.getSelectionEnd() - text.getSelectionStart());
        box.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
        ShadowActivity result = shadowOf(box);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("ACTION_OPEN_MENU", result.getResultIntent().getAction());

        box = open();
        // A touch at (0,0) that reaches the activity itself counts as the tap outside, which must
        // cancel.
        box.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(box).getResultCode());

        box = open();
        // The key goes through the pre-IME path with the long-press flag, so the view sees Back
        // before the input method can take it.
        box.findViewById(R.id.search_view).dispatchKeyEventPreIme(
                KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), KeyEvent.FLAG_LONG_PRESS));
        assertEquals("ACTION_OPEN_HISTORY", shadowOf(box).getResultIntent().getAction());
        assertEquals(true, box.isFinishing());

        // A submitted query goes as ACTION_SEARCH to the searchable activity the overlay names.
        ResolveInfo search = app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_SEARCH)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals("jp.co.obranix.consumer.ifilter.browser.BrowserActivity", search.activityInfo.name);
        assertNotNull(search.activityInfo.metaData.get("android.app.searchable"));
    }
}
