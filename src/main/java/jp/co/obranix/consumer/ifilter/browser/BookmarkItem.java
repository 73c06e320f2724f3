package jp.co.obranix.consumer.ifilter.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.obranix.business.ifilter.gpr.R;

/**
 * A row showing a page's favicon, title and url; the star (R.id.star) starts hidden and is shown by
 * subclasses such as HistoryItem.
 */
class BookmarkItem extends LinearLayout {
    protected TextView mTextView;
    protected TextView mUrlText;
    protected ImageView mImageView;
    protected String mUrl;
    protected String mTitle;

    BookmarkItem(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.history_item, this);
        mTextView = (TextView) findViewById(R.id.title);
        mUrlText = (TextView) findViewById(R.id.url);
        mImageView = (ImageView) findViewById(R.id.favicon);
    }

    String getName() {
        return mTitle;
    }
}
