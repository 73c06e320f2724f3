/*
 * Shows a history entry as a row with a star that adds or removes the entry's URL as a bookmark.
 * Each constructor builds its own check listener but does not attach it. Only setIsBookmark
 * attaches it, so a tap on the star has no effect until that method has run. The first
 * constructor's listener either calls Bookmarks itself or hands adding and editing to the owning
 * BrowserHistoryPage, depending on build variant and screen layout. The second constructor hides
 * and disables the star, and its listener always calls Bookmarks itself.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import app.device.DeviceSettings;
import jp.co.obranix.business.ifilter.gpr.R;
import variant.BuildVariant;

class HistoryItem extends BookmarkItem {
    private Context mContext;
    private CompoundButton mStar;
    private CompoundButton.OnCheckedChangeListener mListener;

    HistoryItem(Context context) {
        super(context);
        mContext = context;
        mStar = (CompoundButton) findViewById(R.id.star);
        mStar.setVisibility(View.VISIBLE);

        mListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With no URL or no title, nothing is stored and the star simply keeps its new
                // state.
                if (mUrl == null || mTitle == null) return;
                // Bookmarks are written directly only when the variant allows it and the layout is
                // not large. Otherwise the work goes to the page, so context must be a
                // BrowserHistoryPage on this path.
                if (BuildVariant.isDirectBookmarkEnabled() && !DeviceSettings.isLargeScreenLayout(context)) {
                    if (isChecked) {
                        Bookmarks.addBookmark(mContext,
                                mContext.getContentResolver(),
                                mUrl, getName(), null, null);
                        LogTag.logBookmarkAdded(mUrl, "history");
                    } else {
                        Bookmarks.removeFromBookmarks(mContext,
                                mContext.getContentResolver(), mUrl, getName());
                    }
                } else {
                    if (isChecked) {
                        ((BrowserHistoryPage) context).addBookmark(mUrl, getName());
                        LogTag.logBookmarkAdded(mUrl, "history");
                    } else {
                        // Unchecking here never removes the bookmark. The star is turned back on,
                        // then a distribution bookmark gets a toast and any other opens the page's
                        // editor.
                        setIsBookmark(true);
                        if (BuildVariant.isDistributionBuild() && Bookmarks.isDistBookmarkUrl(mContext
                                .getContentResolver(), mUrl)) {
                            Toast.makeText(context, R.string.bookmark_dist_cannot_edit,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            ((BrowserHistoryPage) context).editBookmark(mUrl, getName());
                        }
                    }
                }
            }
        };
    }

    void copyTo(HistoryItem item) {
        item.mTextView.setText(mTextView.getText());
        item.mUrlText.setText(mUrlText.getText());
        // Going through setIsBookmark copies the state without writing a bookmark, and it also
        // arms the target's listener.
        item.setIsBookmark(mStar.isChecked());
        item.mImageView.setImageDrawable(mImageView.getDrawable());
    }

    boolean isBookmark() {
        return mStar.isChecked();
    }

    void setIsBookmark(boolean isBookmark) {
        // Detaching first keeps setChecked from firing the listener and writing to Bookmarks.
        // Reattaching afterwards is what makes user taps work.
        mStar.setOnCheckedChangeListener(null);
        mStar.setChecked(isBookmark);
        mStar.setOnCheckedChangeListener(mListener);
    }

    void setStarEnabled(boolean enabled) {
        mStar.setEnabled(enabled);
    }

    HistoryItem(Context context, String url, String title) {
        super(context);
        mContext = context;
        mUrl = url;
        mTitle = title;
        mStar = (CompoundButton) findViewById(R.id.star);
        mStar.setVisibility(View.INVISIBLE);
        mStar.setEnabled(false);

        mListener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mUrl == null || mTitle == null) return;
                if (isChecked) {
                    Bookmarks.addBookmark(mContext, mContext.getContentResolver(),
                            mUrl, getName(), null, null);
                    LogTag.logBookmarkAdded(mUrl, "history");
                } else {
                    // In distribution builds a distribution bookmark cannot be removed, so the
                    // star is set back on and storage is left untouched.
                    if (BuildVariant.isDistributionBuild() && Bookmarks.isDistBookmarkUrl(mContext
                            .getContentResolver(), mUrl)) {
                        setIsBookmark(true);
                        Toast.makeText(mContext, R.string.bookmark_dist_cannot_remove,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Bookmarks.removeFromBookmarks(mContext, mContext.getContentResolver(), mUrl, getName());
                    }
                }
            }
        };
    }
}
