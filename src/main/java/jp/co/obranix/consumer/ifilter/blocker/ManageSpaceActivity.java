/*
 * Shows the manage-space layout without a title bar. Its back button closes the screen, and clicks
 * from any other view are ignored.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import jp.co.obranix.business.ifilter.gpr.R;

public class ManageSpaceActivity extends Activity implements View.OnClickListener {
	Button backButton;

	public void onClick(View v) {
		if( v == backButton ) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.manage_space_bz);
		backButton = findViewById(R.id.back);
		backButton.setOnClickListener(this);
	}

}
