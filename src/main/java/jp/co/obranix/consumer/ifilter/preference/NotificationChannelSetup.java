package jp.co.obranix.consumer.ifilter.preference;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import jp.co.obranix.business.ifilter.gpr.R;

/**
 * The dialog of one installed certificate (a CertItemPreference, found by its key): its details,
 * with Delete and Reset buttons that hand the item to the target fragment's ActionListener.
 */
public class NotificationChannelSetup extends PreferenceDialogFragmentCompat {
    public interface ActionListener {
        void deleteButtonPressed(CertItemPreference certItem);

        void resetButtonPressed(CertItemPreference certItem);
    }

    public static NotificationChannelSetup create(String key) {
        NotificationChannelSetup dialog = new NotificationChannelSetup();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        final CertItemPreference certItem = (CertItemPreference) getPreference();
        final ActionListener listener = (ActionListener) getTargetFragment();
        builder.setMessage(certItem.getDetailText())
                .setPositiveButton(R.string.cert_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.deleteButtonPressed(certItem);
                    }
                })
                .setNeutralButton(R.string.cert_reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.resetButtonPressed(certItem);
                    }
                });
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
    }
}
