/*
 * Runs a subclass's background work while an indeterminate progress dialog is showing, then
 * dismisses the dialog and toasts the success or failure text. AsyncTask calls onPreExecute on the
 * UI thread to show the dialog. The subclass's doInBackground returns the Boolean result, and
 * onPostExecute or onCancelled then dismisses the dialog.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

public abstract class ProgressTask extends AsyncTask<Integer, Integer, Boolean> {
    protected Context mContext;
    protected CharSequence mMessage;
    protected CharSequence mSucceededToast;
    protected CharSequence mFailedToast;

    protected ProgressDialog mDialog = null;

    protected ProgressTask(Context context, CharSequence msg, CharSequence succeededToast,
                           CharSequence failedToast) {
        mContext = context;
        mMessage = msg;
        mSucceededToast = succeededToast;
        mFailedToast = failedToast;
    }

    /**
     * Dismissing can throw IllegalArgumentException when the dialog's window is already detached.
     * That exception is ignored and mDialog is cleared either way, so repeated calls do nothing
     * more.
     */
    public void dismissDialog() {
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        } catch (IllegalArgumentException ignore) {
            // ignore
        } finally {
            mDialog = null;
        }
    }

    @Override
    protected void onCancelled() {
        dismissDialog();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        dismissDialog();
        // The result is unboxed, so doInBackground must return non-null. A null toast text means
        // no toast for that outcome.
        if (result) {
            if (mSucceededToast != null) {
                Toast.makeText(mContext, mSucceededToast, Toast.LENGTH_LONG).show();
            }
        } else {
            if (mFailedToast != null) {
                Toast.makeText(mContext, mFailedToast, Toast.LENGTH_LONG).show();
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPreExecute() {
        mDialog = new ProgressDialog(mContext);
        mDialog.setMessage(mMessage);
        mDialog.setIndeterminate(true);
        mDialog.show();
    }

    /**
     * Reads only the first value passed to publishProgress.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Update the progress bar
        mDialog.setProgress(progress[0]);
    }
}
