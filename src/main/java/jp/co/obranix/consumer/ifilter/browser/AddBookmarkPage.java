package jp.co.obranix.consumer.ifilter.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import jp.co.obranix.business.ifilter.gpr.R;

/**
 * Adds or edits a bookmark. Started with the extra "bookmark": the Bundle from
 * Bookmarks.getBookmark (title, url, id) edits that bookmark through Bookmarks.updateBookmark; one
 * without "id" (the title bar's star: title, url, favicon) adds it through Bookmarks.addBookmark.
 * OK answers RESULT_OK, but an empty title is refused; Cancel leaves the bookmarks as they were.
 */
public class AddBookmarkPage extends Activity implements View.OnClickListener {
    private Bundle mMap;
    private EditText mTitle;
    private EditText mAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_bookmark);
        mMap = getIntent().getBundleExtra("bookmark");
        mTitle = (EditText) findViewById(R.id.title);
        mAddress = (EditText) findViewById(R.id.address);
        mTitle.setText(mMap.getString("title"));
        mAddress.setText(mMap.getString("url"));
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok) {
            if (mTitle.getText().toString().trim().isEmpty()) {
                mTitle.setError(getText(R.string.bookmark_not_saved));
                return;
            }
            mMap.putString("title", mTitle.getText().toString());
            mMap.putString("url", mAddress.getText().toString());
            if (mMap.containsKey("id")) {
                Bookmarks.updateBookmark(getContentResolver(), mMap);
            } else {
                Bookmarks.addBookmark(this, getContentResolver(), mMap.getString("url"), mMap.getString("title"),
                        (Bitmap) mMap.getParcelable("favicon"), null);
            }
            setResult(RESULT_OK);
        }
        finish();
    }
}
