/*
 * One entry in the certificate list, wrapping a CertManager.CertInfo given through setCertInfo.
 * That must happen before getHost, getCertId, getDetailText or buildSummary, because each reads
 * certInfo directly. The summary and the detail text format epoch-millisecond times as yyyy-MM-dd
 * HH:mm in the Asia/Tokyo zone, whatever the device zone, and take their labels from
 * AppState.appContext.
 */
package jp.co.obranix.consumer.ifilter.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.obranix.business.ifilter.gpr.R;

import app.cert.CertManager;
import app.device.AppState;

public class CertItemPreference
    extends DialogPreference
{
    /**
     * Null until setCertInfo is called.
     */
    private CertManager.CertInfo certInfo;

    public CertItemPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Passes null attributes so the list fragment can create items in code.
     */
    public CertItemPreference(Context context)
    {
        this(context, null);
    }

    String getHost()
    {
        return certInfo.host;
    }

    long getCertId()
    {
        return certInfo.id;
    }

    /**
     * Builds the full dialog text: the info line, issuer, validity period, serial, signature and
     * key algorithms, and version, with blank lines between groups.
     */
    String getDetailText()
    {
        // A new formatter is built on each call, so no formatter state is shared between calls.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String notBeforeStr = formatter.format(new Date(certInfo.notBefore));
        String notAfter = formatter.format(new Date(certInfo.notAfter));

        StringBuilder sb = new StringBuilder(256);

        sb.append(certInfo.info).append("\n\n")
          .append(AppState.appContext.getString(R.string.cert_issuer)).append(":\n")
          .append(certInfo.issuer).append("\n\n")
          .append(AppState.appContext.getString(R.string.cert_notbefore))
          .append(": ").append(notBeforeStr).append('\n')
          .append(AppState.appContext.getString(R.string.cert_notafter))
          .append(": ").append(notAfter).append("\n\n")
          .append(AppState.appContext.getString(R.string.cert_serial)).append(": ").append(certInfo.serial).append('\n')
          .append(AppState.appContext.getString(R.string.cert_signature_algorithm)).append(": ").append(certInfo.sigAlg).append('\n')
          .append(AppState.appContext.getString(R.string.cert_public_key_algorithm)).append(": ").append(certInfo.pubAlg).append('\n')
          .append(AppState.appContext.getString(R.string.cert_version)).append(": ").append(certInfo.version);

        return sb.toString();
    }

    public void setCertInfo(CertManager.CertInfo _certInfo) {
        certInfo = _certInfo;
    }

    /**
     * A two-line summary of issuer name and expiry, plus a third host line only when host is
     * non-null and non-empty.
     */
    void buildSummary() {
        StringBuilder sb = new StringBuilder(128);

        sb.append(AppState.appContext.getString(R.string.cert_issuer));
        sb.append(": ").append(certInfo.issuerName).append('\n');

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String notAfter = formatter.format(new Date(certInfo.notAfter));
        sb.append(AppState.appContext.getString(R.string.cert_notafter));
        sb.append(": ").append(notAfter);

        if (certInfo.host != null && !certInfo.host.isEmpty()) {
            sb.append('\n');
            sb.append(AppState.appContext.getString(R.string.cert_host));
            sb.append(": ").append(certInfo.host);
        }

        super.setSummary(sb);
    }
}
