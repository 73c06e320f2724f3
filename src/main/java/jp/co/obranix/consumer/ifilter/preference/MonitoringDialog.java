package jp.co.obranix.consumer.ifilter.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.service.ResidentService;

/**
 * Asks before a monitoring switch ("pref_key", titled "pref_title") is turned on. On OK the
 * target fragment sets the switch (request code 0 for location, which then shows the location
 * notice), the change is marked for the server and the resident service restarts.
 */
public class MonitoringDialog extends DialogFragment {
    public interface MonitoringDialogListener {
        void onMonitoringDialogResult(int requestCode, String prefKey);
    }

    public static MonitoringDialog newInstance(Bundle args) {
        MonitoringDialog dialog = new MonitoringDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String key = getArguments().getString("pref_key");
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("pref_title"))
                .setMessage(R.string.monitoring_dialog_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MonitoringDialogListener) getTargetFragment()).onMonitoringDialogResult(
                                "monitoring_location".equals(key) ? 0 : 1, key);
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                                .putBoolean("monitoring_updated", true).apply();
                        ResidentService.startResidentService(getActivity(), 0);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
