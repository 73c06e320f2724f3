/*
 * Shows a screen asking for the exact alarm permission, filling the force_activity layout with a
 * message that includes the app name, and its button opens ExactAlarmUnblockActivity.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.ExactAlarmUnblockActivity;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

public final class ForceExactAlarmActivity extends Activity {
    /**
     * Starts ExactAlarmUnblockActivity with the activity itself as the context, so no NEW_TASK
     * flag is needed.
     */
    private static final void openUnblockActivity(ForceExactAlarmActivity activity, View view) {
        activity.startActivity(new Intent(activity, ExactAlarmUnblockActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.force_activity);
        String forceExactAlarmMsg = AppUtil.getStringWithAppName(R.string.force_exact_alarm_msg);
        TextView descriptionText = this.findViewById(R.id.text_force_description);
        descriptionText.setText(forceExactAlarmMsg);
        Button forceButton = this.findViewById(R.id.btn_force);
        // Each tap starts the unblock screen again, and this activity stays open behind it.
        forceButton.setOnClickListener((v) -> {
            openUnblockActivity(ForceExactAlarmActivity.this, v);
        });
    }
}
