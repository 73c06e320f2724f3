/*
 * Sends a support report over HTTP in the background and counts the send as successful only when
 * the reply's first byte is '0'. The base ProgressTask receives the progress, success and
 * network-error texts. After a failed send, the optional preference passed in is enabled again.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.content.Context;

import androidx.preference.DialogPreference;

import app.device.UrlConfig;
import app.sync.HttpClient;
import jp.co.obranix.business.ifilter.gpr.R;

public class SupportInfoSendTask extends ProgressTask {

    private androidx.preference.DialogPreference dialogPreference;

    public SupportInfoSendTask(Context context) {
        super(context, context.getText(R.string.supportinfosendtask_dialog_message),
                context.getText(R.string.success), context.getText(R.string.network_error));
    }

    public SupportInfoSendTask(Context context, androidx.preference.DialogPreference dialogPreference) {
        this(context);
        // Keeps the preference so onPostExecute can re-enable it if sending fails.
        this.dialogPreference = dialogPreference;
    }

    @Override
    protected Boolean doInBackground(Integer... arg0) {
        boolean result = false;

        // No context or no network skips the request entirely and reports failure.
        if (this.mContext == null || !AppUtil.isNetworkConnected(this.mContext)) {
            result = false;
        } else {
            HttpClient snd = new HttpClient(UrlConfig.supportInfoUrl);
            snd.postGzip(SupportUtil.buildReport(0));
            byte[] ret = snd.getResponse();
            // A null or empty reply fails, as does any first byte other than the character '0'.
            if (ret != null && ret.length > 0 && ret[0] == '0') {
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
