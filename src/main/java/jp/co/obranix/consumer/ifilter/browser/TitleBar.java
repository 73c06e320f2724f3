package jp.co.obranix.consumer.ifilter.browser;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import app.device.UrlConfig;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.browser.search.SearchViewActivity;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

/**
 * The browser's title bar (layout title_bar): navigation buttons, the page URL with its favicon,
 * the bookmark star, the contents button, the right-hand menu button and the load progress.
 */
public class TitleBar extends LinearLayout implements View.OnClickListener {
    BrowserActivity mBrowserActivity;
    TextView mUrl;
    ImageView mStopButton;
    View mTitleBg;
    ImageView mRtButton;
    Drawable mBookmarkDrawable;
    ProgressBar mHorizontalProgress;
    View mDContentsButton;

    TitleBar(BrowserActivity activity) {
        super(activity);
        mBrowserActivity = activity;
        setOrientation(VERTICAL);
        inflate(activity, R.layout.title_bar, this);
        mUrl = findViewById(R.id.url);
        mStopButton = findViewById(R.id.stop);
        mTitleBg = findViewById(R.id.title_bg);
        mRtButton = findViewById(R.id.rt_btn);
        mHorizontalProgress = findViewById(R.id.progress_horizontal);
        mDContentsButton = findViewById(R.id.dcontents);
        mBookmarkDrawable = getResources().getDrawable(android.R.drawable.btn_star_big_on);
        mRtButton.setOnClickListener(this);
        mTitleBg.setOnClickListener(this);
        mDContentsButton.setOnClickListener(this);
        updateDContentsButton();
    }

    public void initSetProgress(int max) {
        mHorizontalProgress.setMax(max);
        mHorizontalProgress.setProgress(0);
        mHorizontalProgress.setVisibility(VISIBLE);
    }

    public void setProgress(int newProgress) {
        mHorizontalProgress.setProgress(newProgress);
        mHorizontalProgress.setVisibility(newProgress >= mHorizontalProgress.getMax() ? GONE : VISIBLE);
    }

    public void setDisplayUrl(String url, int progress) {
        mUrl.setText(url);
        setProgress(progress);
    }

    /** The contents button is shown only while the contents service is on (token status not 0). */
    public void updateDContentsButton() {
        boolean on = AppUtil.getTokenStatus() != 0;
        mDContentsButton.setEnabled(on);
        mDContentsButton.setVisibility(on ? VISIBLE : GONE);
    }

    /**
     * The right-hand button opens the browser menu; the URL field opens the search box on the URL,
     * selected; the contents button gets a login token and posts the login data to the contents
     * login page in the current tab, noting the token's time.
     */
    public void onClick(View v) {
        if (v == mRtButton) {
            mBrowserActivity.openOptionsMenu();
        } else if (v == mTitleBg) {
            mBrowserActivity.startActivityForResult(new Intent(mBrowserActivity, SearchViewActivity.class)
                    .setData(Uri.parse(mUrl.getText().toString())).putExtra(SearchViewActivity.SELECT_ALL, true), BrowserActivity.SEARCH_VIEW);
        } else if (v == mDContentsButton) {
            DContentsClient.fetchLoginPostData(new DContentsClient.Callback() {
                @Override
                public void onSuccess(byte[] loginPostData) {
                    PreferenceManager.getDefaultSharedPreferences(mBrowserActivity).edit()
                            .putLong("d_contents_token_time", System.currentTimeMillis()).apply();
                    mBrowserActivity.getTopWindow().postUrl(UrlConfig.dContentsLoginUrl, loginPostData);
                }

                @Override
                public void onError() {
                    Toast.makeText(mBrowserActivity, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
