/*
 * An edit-text preference whose text is treated as a URL for downloading a certificate. isValidUrl
 * checks the text and, if it is accepted, opens the browser with the cert-download action. It
 * stores the text only when history is allowed.
 */
package jp.co.obranix.consumer.ifilter.preference;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;

import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.browser.BrowserFunc;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

public class CertDownloadPreference
        extends WrapEditTextPreference
{
    public CertDownloadPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    boolean isValidUrl(String url) {
        if (url.isEmpty()) {
            return false;
        }

        boolean result;
        if (BrowserActivity.ACCEPTED_URI_SCHEMA.matcher(url).matches()) {
            if (BrowserFunc.IsExclusionURLHistory(url)) {
                result = false;
            } else {
                result = true;
            }
        } else if ((url.indexOf(':') == -1) && (url.indexOf(' ') == -1)) {
            // no colon or white space characters
            url = "http://" + url;
            if (BrowserFunc.IsExclusionURLHistory(url)) {
                result = false;
            } else {
                result = true;
            }
        } else {
            result = false;
        }

        // 有効なら確定してブラウザへ
        if (result) {
            Intent intent = new Intent(getContext(), BrowserActivity.class);
            intent.setAction("ACTION.CERT_DOWNLOAD");
            intent.setData(Uri.parse(url));
            // NEW_TASK lets the browser start even when the preference's context is not an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            // 履歴を許可している場合のみ
            if (!AppUtil.isHistoryDisabled()) {
                setText(url);
            }
            return true;
        }

        return false;
    }
}
