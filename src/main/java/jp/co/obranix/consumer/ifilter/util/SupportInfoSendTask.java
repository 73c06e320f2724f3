/*
 * Sends a gzip-compressed support report to the support-info URL in the background and counts it a
 * success when the reply starts with '0'. The constructor hands ProgressTask the progress, success
 * and network-error texts. If a DialogPreference was supplied and the send fails, the preference
 * is re-enabled once the task finishes.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.content.Context;

import androidx.preference.DialogPreference;

import app.device.UrlConfig;
import app.sync.HttpClient;
import jp.co.obranix.business.ifilter.gpr.R;

public class SupportInfoSendTask extends ProgressTask {

    /**
     * Optional; it stays null with the one-argument constructor.
     */
    private DialogPreference dialogPreference;

    public SupportInfoSendTask(Context context) {
        super(context, context.getText(R.string.supportinfosendtask_dialog_message),
                context.getText(R.string.success), context.getText(R.string.network_error));
    }

    public SupportInfoSendTask(Context context, DialogPreference dialogPreference) {
        this(context);
        this.dialogPreference = dialogPreference;
    }

    @Override
    protected Boolean doInBackground(Integer... params) {
        boolean result = false;

        if (this.mContext == null || !AppUtil.isNetworkConnected(this.mContext)) {
            result = false;
        } else {
            HttpClient client = new HttpClient(UrlConfig.supportInfoUrl);
            client.postGzip(SupportUtil.buildReport(0));
            byte[] response = client.getResponse();
            // Success needs a non-empty response whose first byte is '0'; no response or any other
            // reply is failure.
            if (response != null && response.length > 0 && response[0] == '0') {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Only a failed send touches the preference, when one was given; a successful one leaves it
        // as it is.
        if (!result && dialogPreference != null) {
            dialogPreference.setEnabled(true);
        }
    }
}
