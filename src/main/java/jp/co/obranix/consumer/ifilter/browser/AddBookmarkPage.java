package jp.co.obranix.consumer.ifilter.browser;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import jp.co.obranix.business.ifilter.gpr.R;

/**
 * Adds or edits a bookmark. The extra "bookmark" is a Bundle with title, url and favicon, plus
 * the row id when the bookmark exists (then it is edited and may be removed).
 */
public class AddBookmarkPage extends WrapActivity {
    private Bundle mMap;
    private EditText mTitle;
    private EditText mAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_bookmark_page);
        mMap = getIntent().getBundleExtra("bookmark");
        mTitle = findViewById(R.id.title);
        mAddress = findViewById(R.id.address);
        mTitle.setText(mMap.getString("title"));
        mAddress.setText(mMap.getString("url"));
        findViewById(R.id.remove).setVisibility(mMap.containsKey("id") ? View.VISIBLE : View.GONE);
        findViewById(R.id.OK).setOnClickListener(v -> save());
        findViewById(R.id.remove).setOnClickListener(v -> {
            Bookmarks.removeFromBookmarks(this, getContentResolver(), mMap.getString("url"), mMap.getString("title"));
            setResult(RESULT_OK);
            finish();
        });
        findViewById(R.id.cancel).setOnClickListener(v -> finish());
    }

    private void save() {
        String title = mTitle.getText().toString().trim();
        String url = mAddress.getText().toString().trim();
        if (!Bookmarks.urlHasAcceptableScheme(url)) {
            mAddress.setError(getText(R.string.bookmark_url_not_valid));
            return;
        }
        if (mMap.containsKey("id")) {
            mMap.putString("title", title);
            mMap.putString("url", url);
            Bookmarks.updateBookmark(getContentResolver(), mMap);
        } else {
            Bookmarks.addBookmark(this, getContentResolver(), url, title, (Bitmap) mMap.getParcelable("favicon"), null);
        }
        setResult(RESULT_OK);
        finish();
    }
}
