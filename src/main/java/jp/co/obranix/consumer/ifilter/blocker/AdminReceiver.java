/*
 * Reacts to device-admin lifecycle callbacks. It supplies the warning text shown before admin
 * rights are removed. On each enable or disable it reports the transition, with the stored
 * "device_admin_state" preference, through StateReporter. On Android 14 and later it also starts
 * ResidentService: at once on enable, and two seconds after disable.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.service.ResidentService;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import report.StateReporter;

/** デバイス管理者の有効/無効通知 */
public final class AdminReceiver extends DeviceAdminReceiver {
    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // The system shows the returned text in its confirmation dialog before removing admin
        // rights.
        return AppUtil.getStringWithAppName(R.string.dialog_message_disable_device_admin);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        // The second argument is 1 here and 2 in onEnabled, which tells the two transitions apart.
        // The stored state reads as 0 when the preference was never written.
        StateReporter.report(context, 1, PreferenceManager.getDefaultSharedPreferences(context).getInt("device_admin_state", 0), "app_disabled_3", "device_admin_state");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // The restart is posted to the main looper with a 2000 ms delay, so it runs after this
            // callback has returned rather than inside it.
            new Handler(Looper.getMainLooper()).postDelayed(() -> restartResidentService(context), 2000L);
        }
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        StateReporter.report(context, 2, PreferenceManager.getDefaultSharedPreferences(context).getInt("device_admin_state", 0), "app_disabled_3", "device_admin_state");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ResidentService.startResidentService(context, 0);
    }

    private static void restartResidentService(Context context) {
        ResidentService.startResidentService(context, 0);
    }

    public static final class Companion {
        private Companion() {}
    }

    public static final Companion Companion = new Companion();
}
