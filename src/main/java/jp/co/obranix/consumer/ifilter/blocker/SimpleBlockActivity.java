/*
 * Shows a block screen whose layout depends on the build variant: simple_block for simple-block
 * builds and manage_space for manage-space builds. Intent extras set whether the back button is
 * used, whether leaving goes through AppWatcher.stopResident, and an optional message. The button
 * is wired only in simple-block builds on devices where isNpDevice is false.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.device.DeviceSettings;
import ui.WindowStyler;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import variant.BuildVariant;

public class SimpleBlockActivity extends AppCompatActivity implements View.OnClickListener {
	Button backButton;
	private boolean useButton;
	private boolean goHome;

	public void onClick(View v) {
		if(BuildVariant.isSimpleBlockType() && v == backButton) {
			if( goHome ) AppWatcher.getInstance().stopResident();
			else finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(BuildVariant.isSimpleBlockType()) {
			setContentView(R.layout.simple_block);
		} else if(BuildVariant.isManageSpaceType()) {
			setContentView(R.layout.manage_space);
		}

		if(AppUtil.isJcomLinkageType()){
			((ImageView)findViewById(R.id.productlogo)).setImageResource(R.drawable.productlogo_jcom);
			((LinearLayout)findViewById(R.id.productheader)).setGravity(Gravity.CENTER);
		}

		// useButton defaults to true, and it is read from the intent only in simple-block builds;
		// in other builds it stays false.
		if(BuildVariant.isSimpleBlockType()) useButton = true;
		goHome = false;
		Intent intent = getIntent();
		if(intent != null) {
			if(BuildVariant.isSimpleBlockType()) useButton = intent.getBooleanExtra("extra_use_button", true);
			goHome = intent.getBooleanExtra("extra_go_home", false);
			if(intent.hasExtra("extra_message")) {
				if(BuildVariant.isSimpleBlockType()) {
					((TextView) findViewById(R.id.fukidashi_frame_manage_space)).setText(intent.getStringExtra("extra_message"));
				} else if(BuildVariant.isManageSpaceType()) {
					((TextView) findViewById(R.id.manage_space_msg)).setText(intent.getStringExtra("extra_message"));
				}
			}
		}

		// When isNpDevice is true, the back button is never looked up or wired, and the window is
		// styled instead.
		if(!DeviceSettings.isNpDevice()) {
			if(BuildVariant.isSimpleBlockType()) {
				backButton = findViewById(R.id.back);
				if (useButton) {
					backButton.setOnClickListener(this);
				} else {
					// The button is both hidden and disabled, so it can neither be seen nor
					// tapped.
					backButton.setVisibility(View.GONE);
					backButton.setEnabled(false);
				}
			}
		}
		else{
			new WindowStyler(getWindow()).apply(null, false, null, false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With goHome set, Back calls stopResident and is consumed; otherwise normal back handling
		// closes the activity.
		if(goHome) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				AppWatcher.getInstance().stopResident();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
