/*
 * Asks the user to grant usage access, which UsageStatsManager.queryEvents needs for the
 * usage-based checkers. The button opens the system usage-access list in a fresh task and shows a
 * timed hint message.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;

public class ForceSetUsageStatsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.force_activity);

		String forceMsg = AppUtil.getStringWithAppName(R.string.force_usage_stats_msg);
		TextView descriptionText = findViewById(R.id.text_force_description);
		descriptionText.setText(forceMsg);

		Button forceButton = findViewById(R.id.btn_force);
		forceButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
				// NEW_TASK together with CLEAR_TASK starts the settings screen in a new task and
				// clears any earlier instance of it.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				NotificationHelper.showTimedMessage(AppUtil.getStringWithAppName(R.string.usage_stats_notify), 500);
			}
		});
	}

}
