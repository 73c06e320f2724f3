package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.blocker.BlockDecider;
import jp.co.obranix.consumer.ifilter.blocker.TemporaryUnblockListener;

/**
 * Behaviour of one settings pane; host is the pane's fragment, created before it is attached.
 */
public abstract class BasePreferenceController
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    protected final BaseSettingsFragment host;
    protected int containerId;

    public BasePreferenceController(PreferenceFragment fragment) {
        host = (BaseSettingsFragment) fragment;
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState);

    protected void onResume() {
    }

    protected void onPause() {
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    /**
     * Lets the system settings screens through once the password is given; MainPreference opens
     * the screen of requestCode when TemporaryUnblockActivity returns RESULT_OK.
     */
    protected void startTemporaryUnblock(int requestCode) {
        AppWatcher.getInstance().setDeferredBlock(new BlockDecider(
                AppWatcher.getInstance().getSettingsPackages(),
                AppWatcher.getInstance().getSettingsActivityNames(),
                null, new TemporaryUnblockListener(), null));
        Intent i = new Intent(host.getActivity(), TemporaryUnblockActivity.class);
        i.putExtra("dialog_title", host.getString(R.string.temporary_unblock_for_settings));
        i.putExtra("dialog_message", host.getString(R.string.temporary_unblock_for_settings_msg));
        i.putExtra("dialog_icon_attr", android.R.attr.alertDialogIcon);
        i.putExtra("use_pending_excluder", true);
        i.putExtra("show_keep_option", false);
        host.getActivity().startActivityForResult(i, requestCode);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }
}
