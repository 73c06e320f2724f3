package jp.co.obranix.consumer.ifilter.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceFragmentCompat;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.Auth;
import jp.co.obranix.consumer.ifilter.ars3client.RatingTask;
import jp.co.obranix.consumer.ifilter.util.ProgressTask;
import jp.co.obranix.consumer.ifilter.util.SupportInfoSendTask;

/**
 * Yes/no dialog of a YesNoPreference: yes disables the item and runs the task of its key. The task
 * enables it again on failure; a finished authentication or rating calls the change listener with
 * null.
 */
public class PreferenceInfoDialog extends DialogFragment {
    /** The running task; its progress dialog is dismissed when the settings screen pauses. */
    static ProgressTask progressTask;

    public static PreferenceInfoDialog newInstance(String key) {
        PreferenceInfoDialog dialog = new PreferenceInfoDialog();
        Bundle args = new Bundle();
        args.putString("key", key);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DialogPreference preference = ((PreferenceFragmentCompat) getTargetFragment())
                .findPreference(getArguments().getString("key"));
        return new AlertDialog.Builder(getActivity())
                .setTitle(preference.getDialogTitle())
                .setMessage(preference.getDialogMessage())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runTask(preference);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void runTask(DialogPreference preference) {
        ProgressTask task = null;
        if ("now_auth_exec".equals(preference.getKey())) {
            task = new AuthTask(getActivity(), preference);
        } else if ("now_rating_exec".equals(preference.getKey())) {
            task = new RatingTask(getActivity(), preference);
        } else if ("support_send".equals(preference.getKey())) {
            task = new SupportInfoSendTask(getActivity(), preference);
        }
        if (task != null) {
            preference.setEnabled(false);
            progressTask = task;
            task.execute();
        }
    }

    /** Runs the licence authentication now. */
    static class AuthTask extends ProgressTask {
        private final DialogPreference preference;

        AuthTask(Context context, DialogPreference preference) {
            super(context, context.getText(R.string.now_auth_exec_progress),
                    context.getText(R.string.success), context.getText(R.string.network_error));
            this.preference = preference;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return new Auth(mContext).authenticate(null);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                preference.callChangeListener(null);
            } else {
                preference.setEnabled(true);
            }
        }
    }
}
