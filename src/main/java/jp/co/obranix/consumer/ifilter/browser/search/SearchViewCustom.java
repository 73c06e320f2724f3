/*
 * Extends the platform SearchView so that, once setSearchViewActivity supplies a host, Enter and
 * Back are handled before the input method. A short Back press calls the host's onBackPressed, and
 * a long one first sets the result action ACTION_OPEN_HISTORY. In television UI mode, detected
 * once at construction, it hides the voice, close and go buttons and drops the suggestion adapter.
 * When BuildVariant is enabled, a drag listener on the query field can cancel drag-and-drop.
 * setQuery fills the field without submitting and focuses it.
 */
package jp.co.obranix.consumer.ifilter.browser.search;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;

import jp.co.obranix.consumer.ifilter.util.AppUtil;
import variant.BuildVariant;

public class SearchViewCustom extends SearchView implements View.OnDragListener {

    private static final String TAG = "SearchViewCustom";

    private Activity mSearchViewActivity;

    private boolean mIsTV;

    public SearchViewCustom(Context context) {
        super(context);

        if (BuildVariant.isEnabled()) {
            getQueryTextView().setOnDragListener(this);
        }

        init();
    }

    public SearchViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (BuildVariant.isEnabled()) {
            getQueryTextView().setOnDragListener(this);
        }

        init();
    }

    private AutoCompleteTextView getQueryTextView() {
        // Looks up the framework's internal text field by resource name; callers such as setQuery
        // check the result for null.
        int id = getResources().getIdentifier("android:id/search_src_text", null, null);
        return findViewById(id);
    }

    private void init() {
        UiModeManager uiModeManager = (UiModeManager)getContext().getSystemService(Context.UI_MODE_SERVICE);
        mIsTV =  uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        if (mIsTV) {
            // Both callbacks return false so SearchView's default submit and change handling still
            // runs. SearchView updates these buttons' visibility as the text changes, so they are
            // hidden again after each change.
            setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    hideButtons();
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    hideButtons();
                    return false;
                }
            });
        }
    }

    public void setSearchViewActivity(Activity activity) {
        mSearchViewActivity = activity;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Without a host activity, keys follow normal SearchView handling; with one, only Enter's
        // ACTION_UP is swallowed.
        if (mSearchViewActivity != null) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {

        if (mSearchViewActivity != null && !mSearchViewActivity.isFinishing()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // Enter up is consumed before the IME; Enter down returns false without reaching
                // super.
                return event.getAction() == KeyEvent.ACTION_UP;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Checked before tracking so a long press opens history instead of acting as a
                // normal back.
                if (event.isLongPress()) {
                    mSearchViewActivity.setResult(Activity.RESULT_OK, new Intent("ACTION_OPEN_HISTORY"));
                    mSearchViewActivity.onBackPressed();
                    return true;
                }

                KeyEvent.DispatcherState state = getKeyDispatcherState();
                if (state != null) {
                    // Tracking starts on the first down, and the up only counts if the same press
                    // was tracked and not canceled. This ignores a stray up whose down went
                    // elsewhere.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        state.startTracking(event, this);
                        return true;
                    } else if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled() && state.isTracking(event)) {
                        mSearchViewActivity.onBackPressed();
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mIsTV) {
            hideButtons();
        }
    }

    private void hideButtons() {
        // Not every button exists on every device, hence the null check.
        String[] btns = {"android:id/search_voice_btn", "android:id/search_close_btn", "android:id/search_go_btn" };
        for (int i = 0; i < btns.length; i++) {
            String btnStr = btns[i];
            int btnId = getResources().getIdentifier(btnStr, null, null);
            View btnView = findViewById(btnId);
            if (btnView != null) {
                btnView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        // cancelDragAndDrop needs API 24 (N), so older versions and the disabled cases return
        // false without cancelling.
        boolean enableDrag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        if (!BuildVariant.isEnabled() || !enableDrag || !AppUtil.isAuthorizedAndEnabled()) return false;
        view.cancelDragAndDrop();
        return false;
    }

    public void setQuery(String query, boolean isSelectAll) {
        // Passing false fills the text without submitting it.
        super.setQuery(query, false);
        AutoCompleteTextView queryText = getQueryTextView();
        if (queryText != null) {
            if (isSelectAll) {
                queryText.selectAll();
            }
            // Keeps the full-screen extract editor from replacing the field, as in landscape.
            queryText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            if (mIsTV) {
                // Removes the suggestion dropdown in television mode.
                queryText.setAdapter(null);
            }
            queryText.requestFocus();
        }
    }
}
