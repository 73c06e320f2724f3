package jp.co.obranix.consumer.ifilter.preference;

import android.Manifest;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.webkit.WebView;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.ConfirmDialogFragment;
import jp.co.obranix.consumer.ifilter.util.PermissionHelper;

/**
 * Certificate settings: download entry, installed certificate list, and delete/reset
 * confirmations.
 */
public class CertPreferenceFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener,
        ConfirmDialogFragment.ConfirmDialogCallback,
        NotificationChannelSetup.ActionListener
{
    private static final int REQUEST_CODE_URL_NOT_VALID = 0;
    private static final int REQUEST_CODE_CERT_DELETE = 1;
    private static final int REQUEST_CODE_CERT_RESET = 2;
    private static final String TAG_URL_NOT_VALID = "tag_url_not_valid";
    private static final String TAG_CERT_DELETE = "cert_delete";
    private static final String TAG_CERT_RESET = "cert_reset";
    /**
     * Dialog requests within 200 ms of the previous one are ignored to absorb double taps.
     */
    private static final long GUARD_TIME = 200;
    private long mDialogDisplayedTime;

    private static final String KEY_CERT_ITEM_ID="cert_item_id";

    /**
     * Id of the certificate awaiting confirmation; saved in instance state so the confirmation
     * still applies after recreation.
     */
    private long mCertItemId;

    /**
     * 証明書リストの再構築
     */
    private void certListRenovate() {
        PreferenceCategory category = (PreferenceCategory) findPreference("cert_list");
        // Clears the category before refilling so entries are not duplicated on each rebuild.
        category.U0();

        certificate.CertStore.CertInfo[] allCert = certificate.CertStore.getAll();
        // A null list shows a single disabled, non-persisted placeholder entry instead of items.
        if (allCert== null) {
            Preference empty = new Preference(getContext());
            empty.E0(R.string.cert_list_empty);
            empty.p0(false);
            empty.t0(false);
            category.M0(empty);
            return;
        }
        int no = 0;
        for (certificate.CertStore.CertInfo cert : allCert) {
            CertItemPreference certItem = new CertItemPreference(getContext());
            certItem.setCertInfo(cert);
            // Keys are positional (cert_0, cert_1, ...), so they change when the list changes and
            // cannot identify a certificate.
            certItem.v0("cert_" + no++);
            certItem.F0(cert.title);

            certItem.buildSummary();
            certItem.y0(this);
            certItem.S0(R.string.cert_info);
            certItem.R0(certItem.getDetailText());
            certItem.U0(R.string.cert_delete);
            certItem.t0(false);

            category.M0(certItem);
        }
    }

    /**
     * Prefixes the title with a translucent lock icon; the span covers the four placeholder
     * characters "lock" at 0..4.
     */
    private void setPreferenceLocked(Preference pref) {
        Drawable lock_drawable = getResources().getDrawable(android.R.drawable.ic_lock_idle_lock);
        lock_drawable.setBounds(0, 0, lock_drawable.getIntrinsicWidth(), lock_drawable.getIntrinsicHeight());
        lock_drawable.setAlpha(128);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("lock");
        ssb.append(pref.C());
        ssb.setSpan(new ImageSpan(lock_drawable, ImageSpan.ALIGN_BOTTOM), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pref.F0(ssb);

        pref.B0(R.string.cert_download_prohibition);
        pref.p0(false);
    }

    @Override
    public void deleteButtonPressed(CertItemPreference certItem) {
        mCertItemId = certItem.getCertId();
        ConfirmDialogFragment.ConfirmDialogBuilder builder = new ConfirmDialogFragment.ConfirmDialogBuilder()
                .setTitle(getString(R.string.cert_delete))
                .setMessage(getString(R.string.cert_delete_message, certItem.C()))
                .setIcon(android.R.drawable.ic_dialog_alert);
        ConfirmDialogFragment confirmDialog = builder.build(REQUEST_CODE_CERT_DELETE);
        confirmDialog.setTargetFragment(this, REQUEST_CODE_CERT_DELETE);
        confirmDialog.show(getParentFragmentManager(), TAG_CERT_DELETE);
    }

    @Override
    public void resetButtonPressed(CertItemPreference certItem) {
        mCertItemId = certItem.getCertId();
        ConfirmDialogFragment.ConfirmDialogBuilder builder = new ConfirmDialogFragment.ConfirmDialogBuilder()
                .setTitle(getString(R.string.cert_reset))
                .setMessage(getString(R.string.cert_reset_message, certItem.C()))
                .setIcon(android.R.drawable.ic_dialog_alert);
        ConfirmDialogFragment confirmDialog = builder.build(REQUEST_CODE_CERT_RESET);
        confirmDialog.setTargetFragment(this, REQUEST_CODE_CERT_RESET);
        confirmDialog.show(getParentFragmentManager(), TAG_CERT_RESET);
    }

    @Override
    public void onConfirmDialogResult(int requestCode, int resultCode, Bundle data) {
        // Only result code 3 performs the delete or reset; any other result leaves the store
        // unchanged.
        if (resultCode == 3) {
            if (requestCode == REQUEST_CODE_CERT_DELETE) {
                certificate.CertStore.delete(mCertItemId);
                certListRenovate();
            } else if (requestCode == REQUEST_CODE_CERT_RESET) {
                certificate.CertStore.reset(mCertItemId);
                certListRenovate();
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.cert_preferences, rootKey);

        CertDownloadPreference certDownload = findPreference("cert_download");
        certDownload.y0(this);
        // Download is locked when unauthenticated, in the without-N mode, or below Android 11
        // without storage write permission.
        if (!AppUtil.isAuthenticated()
                || AppUtil.isDownloadDisabled()
                || (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                && !PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            setPreferenceLocked(certDownload);
        }
        PreferenceCategory certList = (PreferenceCategory) findPreference("cert_list");
        certList.y0(this);

        if (bundle != null) {
            mCertItemId = bundle.getLong(KEY_CERT_ITEM_ID);
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference p) {
        // 連続クリックガード
        long now = System.currentTimeMillis();
        if ((now - mDialogDisplayedTime) < GUARD_TIME) {
            return;
        }
        mDialogDisplayedTime = now;

        // Certificate items open a custom dialog tagged by their key; other preferences except
        // cert_download get no dialog.
        String key = p.p();
        if (p instanceof CertItemPreference) {
            NotificationChannelSetup notif = NotificationChannelSetup.create(key);
            notif.setTargetFragment(this, 0);
            notif.show(getParentFragmentManager(), key);
        } else if (key.equals("cert_download")) {
            super.onDisplayPreferenceDialog(p);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears WebView's remembered client certificate choices whenever the screen is left.
        WebView.clearClientCertPreferences(null);
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object objValue) {
        certListRenovate();
        if (pref.p().equals("cert_download")) {
            CertDownloadPreference certDownloadPreference = (CertDownloadPreference)pref;
            if (!certDownloadPreference.isValidUrl(objValue.toString())) {
                ConfirmDialogFragment.ConfirmDialogBuilder builder = new ConfirmDialogFragment.ConfirmDialogBuilder()
                        .setMessage(getString(R.string.bookmark_url_not_valid))
                        .setNegativeText(null);
                ConfirmDialogFragment confirmDialog = builder.build(REQUEST_CODE_URL_NOT_VALID);
                confirmDialog.setTargetFragment(this, REQUEST_CODE_URL_NOT_VALID);
                confirmDialog.show(getParentFragmentManager(), TAG_URL_NOT_VALID);
            }
        }
        // Always false, so the typed URL is never stored through the normal path; isValidUrl
        // stores it only when history is enabled.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        certListRenovate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_CERT_ITEM_ID, mCertItemId);
    }
}
