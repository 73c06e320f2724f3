package jp.co.obranix.consumer.ifilter.browser;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import jp.co.obranix.business.ifilter.gpr.R;

/**
 * Edits a bookmark. Started with the extra "bookmark", the Bundle from Bookmarks.getBookmark
 * (title, url, id); OK saves the edited title and url through Bookmarks.updateBookmark and
 * answers RESULT_OK, Cancel leaves the bookmark as it was.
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
            mMap.putString("title", mTitle.getText().toString());
            mMap.putString("url", mAddress.getText().toString());
            Bookmarks.updateBookmark(getContentResolver(), mMap);
            setResult(RESULT_OK);
        }
        finish();
    }
}
