package jp.co.obranix.consumer.ifilter.preference;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import jp.co.obranix.business.ifilter.gpr.R;

/**
 * Dialog of one CertItemPreference: shows the certificate details, with
 * Delete (positive) and Reset (neutral) passed to the target fragment.
 */
public class CertItemDialog extends PreferenceDialogFragmentCompat {
    public interface ActionListener {
        void deleteButtonPressed(CertItemPreference certItem);

        void resetButtonPressed(CertItemPreference certItem);
    }

    public static CertItemDialog create(String key) {
        CertItemDialog dialog = new CertItemDialog();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setNeutralButton(R.string.cert_reset, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        ActionListener listener = (ActionListener) getTargetFragment();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            listener.deleteButtonPressed((CertItemPreference) getPreference());
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            listener.resetButtonPressed((CertItemPreference) getPreference());
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
    }
}
