/*
 * Shows the sound settings fragment, driven by a SoundSettingsPreferences controller, and on each
 * start from Android N on checks notification policy access. The first start without access opens
 * the system access screen and shows a toast; the next start still lacking it stops resident mode
 * through AppWatcher.
 */
package jp.co.obranix.consumer.ifilter.custom_settings.tablet;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.blocker.BlockDecider;
import jp.co.obranix.consumer.ifilter.custom_settings.BaseSettingsFragment;
import jp.co.obranix.consumer.ifilter.custom_settings.RingerVolumePreference;
import jp.co.obranix.consumer.ifilter.custom_settings.SoundSettingsPreferences;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;

public class PreferenceFragmentSound extends BaseSettingsFragment{
    /**
     * Kept per fragment instance and never cleared, so only the first start without access opens
     * the settings screen.
     */
    boolean notificationAccessRequested;
	public PreferenceFragmentSound(){
		// The controller field comes from BaseSettingsFragment; setting it in the constructor
		// means it exists before any lifecycle callback runs.
		controller = new SoundSettingsPreferences(this);
	}

    /**
     * The framework's activity-stop hook for dialog preferences is hidden, so the ring volume
     * dialog is told here.
     */
    @Override
    public void onStop() {
        super.onStop();
        ((RingerVolumePreference) findPreference("volume")).onActivityStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                if (notificationAccessRequested) {
                    AppWatcher.getInstance().stopResident();
                    return;
                }
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getContext().startActivity(intent);
                NotificationHelper.showToast(
                        AppUtil.getStringWithAppName(R.string.pref_notification_policy_access));
                notificationAccessRequested = true;
                // From Android Q on, a pending BlockDecider naming the zen access activity and
                // SubSettings, with allowAll() applied, is handed to AppWatcher after the screen
                // has been launched.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    BlockDecider pendingBlock = new BlockDecider(
                            null, new String[]{
                            "com.android.settings.Settings$ZenAccessSettingsActivity",
                            "com.android.settings.SubSettings"},
                            null, null, null);
                    pendingBlock.allowAll();
                    AppWatcher.getInstance().setPendingBlock(pendingBlock);
                }
            }
        }
    }
}
