/*
 * Tablet browser title bar that connects back, forward, reload, stop, favicon and a bookmark star
 * to the BrowserActivity. It also switches the bar between a loading layout and a loaded layout as
 * page progress arrives. initSetProgress and setProgress share the mInLoad flag: the first forces
 * the loading layout, and the second restores the loaded layout once progress reaches the bar's
 * maximum. The star's checked state is reloaded from the bookmark store with its listener
 * detached, so changes made in code do not open bookmark dialogs. BuildVariant flags decide
 * whether a stop button is wired and whether it is shown or hidden.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import variant.BuildVariant;

/**
 * Title bar for tablet browser.
 */
public class TitleBarTablet extends TitleBar {
    /**
     * True from the start of a load until progress reaches the maximum, so that setProgress makes
     * the switch to the loading layout only once per load rather than on every intermediate value.
     */
    private boolean mInLoad;    // represent the loading status of the webview

    private ImageView mFavicon;
    private ImageView mBackButton;
    private ImageView mForwardButton;
    private ImageView mReloadButton;
    private CheckBox  mStar;

    private CompoundButton.OnCheckedChangeListener mListener;

    private Drawable    mGenericFavicon;
    private Context mContext;

    /**
     * TitleBarTablet constructor.
     * @param context The Context.
     */
    public TitleBarTablet(BrowserActivity context) {
        super(context);
        mContext = context;
        mFavicon = (ImageView)findViewById(R.id.favicon);
        mBackButton = (ImageView)findViewById(R.id.back);
        mForwardButton = (ImageView)findViewById(R.id.forward);
        mReloadButton = (ImageView)findViewById(R.id.reload);
        // The stop button is looked up and given a click listener only outside new UI mode; the
        // same check is repeated when listeners are attached below.
        if (!BuildVariant.isNewUiMode()) {
            mStopButton = (ImageView)findViewById(R.id.stop);
        }
        mStar = (CheckBox)findViewById(R.id.star);
        mGenericFavicon = mContext.getResources()
                .getDrawable(R.drawable.app_web_browser_sm);

        // Checking the star opens the add-bookmark dialog. Unchecking is undone at once and leads
        // to editing the existing bookmark, unless a distribution build finds a distribution
        // bookmark, which shows a toast instead. When mUrl is null, nothing happens.
        mListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (TitleBarTablet.this.mUrl != null) {
                    if (isChecked) {
                        TitleBarTablet.this.mBrowserActivity.showAddBookmarkDialog();
                    } else {
                        // Prevent we get the listener callback when we reset
                        // the checked state.
                        mStar.setOnCheckedChangeListener(null);
                        // The page is still bookmarked, so the star is put back to checked; the
                        // edit itself happens on a separate page.
                        mStar.setChecked(true);
                        mStar.setOnCheckedChangeListener(mListener);
                        if (BuildVariant.isDistributionBuild()) {
                            if (Bookmarks.isDistBookmarkUrl(mContext.getContentResolver()
                                                        ,mUrl.getText().toString())){
                                Toast.makeText(mContext,
                                        R.string.bookmark_dist_cannot_edit, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        editBookmark();
                    }
                }
            }
        };
        mFavicon.setOnClickListener(this);
        mBackButton.setOnClickListener(this);
        mForwardButton.setOnClickListener(this);
        mReloadButton.setOnClickListener(this);
        if (!BuildVariant.isNewUiMode()) {
            mStopButton.setOnClickListener(this);
        }
    }

    /**
     * Check if the window can go back on the history list. If the window's tag is
     * "REQUEST_CANCEL_PAGE" or "BLOCK_PAGE_ONPAGE", it checks whether it can go back two steps;
     * otherwise, it is same as WebView.canGoBack().
     * @return True if the window can go back;
     *         false if it can not go back anymore steps on the history list.
     */
    private boolean canGoBack(final WebView view) {
        // For windows tagged as a cancel or block page, the back step must skip one more entry.
        // With a history holding only the earlier page and the tagged page, canGoBackOrForward(-2)
        // is false, so back is refused.
        String tag = (String) view.getTag();
        if (tag != null && (tag.equals("REQUEST_CANCEL_PAGE") ||
                tag.equals("BLOCK_PAGE_ONPAGE"))) {
            return view.canGoBackOrForward(-2);
        }

        return view.canGoBack();
    }

    private void editBookmark() {
        // Looks up the stored bookmark for the URL shown in the bar and passes it to
        // AddBookmarkPage under the "bookmark" extra.
        Bundle bundle = Bookmarks.getBookmark(mBrowserActivity.getContentResolver(), mUrl
                .getText().toString(), null);
        Intent intent = new Intent(mBrowserActivity,
                AddBookmarkPage.class);
        intent.putExtra("bookmark", bundle);
        // The result comes back to the activity's onActivityResult as EDIT_BOOKMARK.
        mBrowserActivity.startActivityForResult(intent, BrowserActivity.EDIT_BOOKMARK);
    }

    /**
     * @override TitleBar
     */
    View getLeftSideButton() {
        // Back and forward are focusable only when navigation is possible, as set in
        // updateNavigation. Otherwise reload is returned if the page has finished loading, and
        // stop if it has not.
        if (mBackButton.isFocusable()) {
            return mBackButton;
        }
        if (mForwardButton.isFocusable()) {
            return mForwardButton;
        }
        if (mReloadButton.getVisibility() == View.VISIBLE) {
            return mReloadButton;
        }
        return mStopButton;
    }

    /**
     * @override TitleBar
     */
    public void initSetProgress(final int max) {
        // Puts the bar into the loading layout. The star is hidden, so focus is chained directly
        // between the title background and the right button.
        super.initSetProgress(max);

        // init by default
        mReloadButton.setVisibility(View.GONE);
        if (BuildVariant.isSpecialBuild() || BuildVariant.isDistributionBuild()) {
            mStopButton.setVisibility(View.VISIBLE);
        }
        mStar.setVisibility(View.GONE);
        mTitleBg.setNextFocusRightId(R.id.rt_btn);
        mRtButton.setNextFocusLeftId(R.id.title_bg);
        if (BuildVariant.isNewUiMode()) {
            mRtButton.setImageDrawable(mBookmarkDrawable);
            mRtButton.setVisibility(View.VISIBLE);
        }

        mInLoad = true;
    }

    /**
     * @override TitleBar
     */
    public void onClick(View v) {
        if (v == mBackButton) {
            // Outside new UI mode the activity's own check decides; in new UI mode the tag-aware
            // check on the top window is used.
            if ((!BuildVariant.isNewUiMode() && mBrowserActivity.canGoBack())
                    || (BuildVariant.isNewUiMode() && canGoBack(
                    mBrowserActivity.getTopWindow()))) {
                mBrowserActivity.goBackOnePageOrQuit();
            }
        } else if (v == mForwardButton) {
            if (mBrowserActivity.canGoForward()) {
                mBrowserActivity.goForward();
            }
        } else if (v == mReloadButton) {
            Tab tab = mBrowserActivity.getTabControl().getCurrentTab();
            // A reload is ignored when there is no current tab or when the tab is blocked.
            if (tab != null && !tab.isBlocked()) {
                mBrowserActivity.reload();
            }
        } else if (!BuildVariant.isNewUiMode() && v == mStopButton) {
            mBrowserActivity.stopLoading();
        }  else if (v == mFavicon) {
            mBrowserActivity.showPageInfo();
        }
        // The superclass sees every click, including the ones handled above.
        super.onClick(v);
    }

    /**
     * @override TitleBar
     */
    public void setDisplayUrl(String url, int progress) {
        super.setDisplayUrl(url, progress);

        // set up bookmark star
        if (url != null) {
            // The listener is detached so that setting the stored state does not fire the add or
            // edit bookmark paths.
            mStar.setOnCheckedChangeListener(null);
            mStar.setChecked(Bookmarks.isBookMarked(mBrowserActivity.getContentResolver()
                    , url));
            mStar.setOnCheckedChangeListener(mListener);
            mStar.setClickable(true);
        }
    }

    void setFavicon(Bitmap icon) {
        // The layers are a full black square, a white square inset by 1 pixel and the icon inset
        // by 2 pixels. This gives a one-pixel black border around a one-pixel white frame.
        Drawable[] drawables = new Drawable[3];
        drawables[0] = new PaintDrawable(Color.BLACK);
        drawables[1] = new PaintDrawable(Color.WHITE);
        if (icon == null) {
            drawables[2] = mGenericFavicon;
        } else {
            drawables[2] = new BitmapDrawable(getResources(),
                    icon);
        }
        LayerDrawable d = new LayerDrawable(drawables);
        d.setLayerInset(1, 1, 1, 1, 1);
        d.setLayerInset(2, 2, 2, 2, 2);
        mFavicon.setImageDrawable(d);
    }

    /**
     * Set the progress and update the progress indicator
     * @param newProgress The new progress value
     */
    public void setProgress(int newProgress) {
        super.setProgress(newProgress);

        // update the buttons
        if (newProgress >= mHorizontalProgress.getMax()) {
            // we are done loading, update display
            mReloadButton.setVisibility(View.VISIBLE);
            if (BuildVariant.isSpecialBuild() || BuildVariant.isDistributionBuild()) {
                mStopButton.setVisibility(View.GONE);
            }
            mStar.setVisibility(View.VISIBLE);
            mTitleBg.setNextFocusRightId(R.id.star);
            mRtButton.setNextFocusLeftId(R.id.star);
            mInLoad = false;
        } else if (!mInLoad && getWindowToken() != null) {
            mReloadButton.setVisibility(View.GONE);
            if (BuildVariant.isSpecialBuild() || BuildVariant.isDistributionBuild()) {
                mStopButton.setVisibility(View.VISIBLE);
            }
            mStar.setVisibility(View.GONE);
            mTitleBg.setNextFocusRightId(R.id.rt_btn);
            mRtButton.setNextFocusLeftId(R.id.title_bg);
            if (BuildVariant.isNewUiMode()) {
                mRtButton.setImageDrawable(mBookmarkDrawable);
                mRtButton.setVisibility(View.VISIBLE);
            }
            mInLoad = true;
        }
    }

    public void updateDContentsButton() {
        super.updateDContentsButton();
        // The right button uses the middle background when the content button is enabled, and the
        // left background when it is not.
        int id = mDContentsButton.isEnabled()? R.drawable.btn_middle_background :
            R.drawable.btn_left_background;
        mRtButton.setBackground(getResources().getDrawable(id));
    }

    public void updateNavigation() {
        // With no top window, the back and forward buttons keep their current state, but the star
        // update below still runs.
        if (null != mBrowserActivity.getTopWindow()) {
            // for BACK button
            Resources r = getResources();
            boolean canGoBack = mBrowserActivity.canGoBack();
            Drawable d = canGoBack ? r.getDrawable(R.drawable.ic_btn_back) : r
                    .getDrawable(R.drawable.ic_btn_back_disable);
            mBackButton.setImageDrawable(d);
            // Focusability is what getLeftSideButton reads to choose the left-most navigable
            // button.
            mBackButton.setFocusable(canGoBack);

            // for FORWARD button
            boolean canGoForward = mBrowserActivity.canGoForward();
            d = canGoForward ? r.getDrawable(R.drawable.ic_btn_forward)
                    : r.getDrawable(R.drawable.ic_btn_forward_disable);
            mForwardButton.setImageDrawable(d);
            mForwardButton.setFocusable(canGoForward);

        }
        // for STAR button
        if (BuildVariant.isDistributionBuild()) {
            // Distribution builds tie the star's enabled state to the value from AppUtil.
            final boolean enabled = AppUtil.isBookmarkEnabled();
            // Calls setEnabled only when the state actually changes; the star is enabled only when
            // isBookmarkEnabled returns true.
            if (enabled != mStar.isEnabled()) {
                mStar.setEnabled(enabled);
            }
        }
    }


    public void updateStar() {
        // The star is refreshed from the URL text currently in the bar, again with the listener
        // detached so that no dialog opens.
        mStar.setOnCheckedChangeListener(null);
        mStar.setChecked(Bookmarks.isBookMarked(mBrowserActivity.getContentResolver(),
                mUrl.getText().toString()));
        mStar.setOnCheckedChangeListener(mListener);
    }

}
