/*
 * Shows the force_activity layout with a two-part message about drawing over other apps, and its
 * button opens the system overlay settings page for this package and shows a toast.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;

public final class ForceSetSystemAlertActivity extends Activity {
    private static final void openOverlaySettings(ForceSetSystemAlertActivity activity, View view) {
        // The package URI opens the overlay settings page for
        // this exact package, so it must match the installed application id.
        activity.startActivity((new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).setData(Uri.parse("package:jp.co.obranix.business.ifilter.gpr")));
        // The toast is posted right after the settings screen is launched, and this activity is
        // not finished, so it stays behind the settings screen.
        NotificationHelper.showToast(AppUtil.getStringWithAppName(R.string.system_alert_notify));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.force_activity);
        String forceSystemAlertMsg1 = AppUtil.getStringWithAppName(R.string.force_system_alert_msg);
        String forceSystemAlertMsg2 = AppUtil.getStringWithAppName(R.string.force_system_alert_restricted_msg);
        // The two messages are joined with no separator, so any spacing or line break must come
        // from the string resources themselves.
        String forceSystemAlertMsg = forceSystemAlertMsg1 + forceSystemAlertMsg2;
        TextView descriptionText = this.findViewById(R.id.text_force_description);
        descriptionText.setText(forceSystemAlertMsg);
        Button forceButton = this.findViewById(R.id.btn_force);
        forceButton.setOnClickListener((v) -> {
            openOverlaySettings(ForceSetSystemAlertActivity.this, v);
        });
    }
}
