/*
 * Shows a SearchViewCustom pre-filled with the launching intent's data string and reports back to
 * the caller through its result. It cancels when the close listener fires on an empty query or
 * when a touch reaches the activity. It returns RESULT_OK with action ACTION_OPEN_MENU when the
 * options menu opens. SearchViewCustom can also finish it through onBackPressed, after setting
 * ACTION_OPEN_HISTORY on a long Back press.
 */
package jp.co.obranix.consumer.ifilter.browser.search;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.SearchView;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.browser.WrapActivity;

public class SearchViewActivity extends WrapActivity {

    private SearchViewCustom mSearchView;

    public static final String SELECT_ALL = "select_all";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the open animation; onPause does the same for the exit, so the overlay appears
        // and disappears without a transition.
        overridePendingTransition(0, 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        setContentView(R.layout.search_view);

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

        mSearchView = (SearchViewCustom)findViewById(R.id.search_view);
        // Reads the searchable configuration declared for this activity's own component.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setSubmitButtonEnabled(true);
        mSearchView.setOnCloseListener(mOnCloseListener);
        mSearchView.setSearchViewActivity(this);

        Intent intent = getIntent();
        // The launching intent must carry data, because getData() is dereferenced here; SELECT_ALL
        // is false when absent.
        mSearchView.setQuery(intent.getData().toString(), intent.getBooleanExtra(SELECT_ALL, false));
    }

    SearchView.OnCloseListener mOnCloseListener = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
            // Only an empty query finishes the activity; returning false otherwise leaves
            // SearchView's own close handling in place.
            if (mSearchView.getQuery().length() == 0) {
                SearchViewActivity.this.setResult(RESULT_CANCELED);
                SearchViewActivity.this.finish();
                return true;
            }

            return false;
        }
    };

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // The caller tells this apart from a plain OK by the intent's action string.
        setResult(RESULT_OK, new Intent("ACTION_OPEN_MENU"));
        finish();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no view consumed reach here, so a press outside the search field
        // cancels on ACTION_DOWN.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onTouchEvent(event);
    }
}
