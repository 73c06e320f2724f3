/*
 * Shows a full-screen message asking the user to make the app a device administrator. Its button
 * opens the system add-device-admin screen for AdminReceiver. The activity finishes only when that
 * screen returns RESULT_OK for this request code, so cancelling leaves the message showing.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

public class ForceAddDeviceAdminActivity extends Activity {
	/**
	 * Sent with startActivityForResult and compared in onActivityResult. Both uses read this one
	 * field, so they stay in step.
	 */
	final int requestCode = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( (requestCode == this.requestCode) && (resultCode == Activity.RESULT_OK) ) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.force_activity);

		String forceDeviceAdminMsg = AppUtil.getStringWithAppName(R.string.force_device_admin_msg);
		TextView descriptionText = findViewById(R.id.text_force_description);
		descriptionText.setText(forceDeviceAdminMsg);

		Button forceButton = findViewById(R.id.btn_force);
		forceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The admin component must name the receiver class that the device-admin request
				// should activate.
				ComponentName appComponent = new ComponentName(ForceAddDeviceAdminActivity.this, AdminReceiver.class);
				Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
				intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, appComponent);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, requestCode);
			}
		});
	}
}
