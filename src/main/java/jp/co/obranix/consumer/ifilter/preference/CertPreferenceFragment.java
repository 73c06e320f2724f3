/*
 * Shows the certificate settings screen, listing certificates from CertManager as
 * CertItemPreference rows under "cert_list". The list is rebuilt on resume and after any change.
 * Tapping a row opens a CertItemDialog whose delete or reset callback records the certificate id
 * in mCertItemId and asks for confirmation through a ConfirmDialogFragment. A confirmed result
 * then deletes the certificate or clears its host and rebuilds the list. The "cert_download" entry
 * is locked when the user is unauthenticated, downloads are disabled, or the device is below
 * Android R without storage-write permission.
 */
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

import app.cert.CertManager;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.ConfirmDialogFragment;
import jp.co.obranix.consumer.ifilter.util.PermissionHelper;

public class CertPreferenceFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener,
        ConfirmDialogFragment.ConfirmDialogCallback,
        CertItemDialog.ActionListener
{
    /**
     * Request codes tell onConfirmDialogResult which confirmation returned; the tags name the
     * dialogs in the fragment manager.
     */
    private static final int REQUEST_CODE_URL_NOT_VALID = 0;
    private static final int REQUEST_CODE_CERT_DELETE = 1;
    private static final int REQUEST_CODE_CERT_RESET = 2;
    private static final String TAG_URL_NOT_VALID = "tag_url_not_valid";
    private static final String TAG_CERT_DELETE = "cert_delete";
    private static final String TAG_CERT_RESET = "cert_reset";
    /**
     * Milliseconds within which a second dialog request is ignored.
     */
    private static final long GUARD_TIME = 200;
    private long mDialogDisplayedTime;

    private static final String KEY_CERT_ITEM_ID="cert_item_id";

    /**
     * Certificate waiting for confirmation; only one is tracked, so a later delete or reset press
     * overwrites it. It is saved and restored with instance state.
     */
    private long mCertItemId;

    /**
     * 証明書リストの再構築
     */
    private void rebuildCertList() {
        PreferenceCategory category = (PreferenceCategory) findPreference("cert_list");
        category.removeAll();

        CertManager.CertInfo[] allCert = CertManager.listCerts();
        // A null list shows a disabled placeholder row; an empty non-null array just leaves the
        // category empty.
        if (allCert== null) {
            Preference empty = new Preference(getContext());
            empty.setTitle(R.string.cert_list_empty);
            empty.setEnabled(false);
            empty.setPersistent(false);
            category.addPreference(empty);
            return;
        }
        int no = 0;
        for (CertManager.CertInfo cert : allCert) {
            CertItemPreference certItem = new CertItemPreference(getContext());
            certItem.setCertInfo(cert);
            // Keys are positional (cert_0, cert_1, ...), so a key identifies a row only until the
            // next rebuild; CertItemDialog is created from this key.
            certItem.setKey("cert_" + no++);
            certItem.setTitle(cert.name);

            certItem.buildSummary();
            // Routing item changes here makes onPreferenceChange rebuild the list.
            certItem.setOnPreferenceChangeListener(this);
            certItem.setDialogTitle(R.string.cert_info);
            certItem.setDialogMessage(certItem.getDetailText());
            certItem.setPositiveButtonText(R.string.cert_delete);
            certItem.setPersistent(false);

            category.addPreference(certItem);
        }
    }

    private void setPreferenceLocked(Preference pref) {
        Drawable lockDrawable = getResources().getDrawable(android.R.drawable.ic_lock_idle_lock);
        lockDrawable.setBounds(0, 0, lockDrawable.getIntrinsicWidth(), lockDrawable.getIntrinsicHeight());
        // Alpha 128 out of 255 draws the icon at about half opacity.
        lockDrawable.setAlpha(128);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // The four placeholder characters "lock" are later covered by an ImageSpan over range 0 to
        // 4, so the title shows the lock icon followed by the original title.
        ssb.append("lock");
        ssb.append(pref.getTitle());
        ssb.setSpan(new ImageSpan(lockDrawable, ImageSpan.ALIGN_BOTTOM), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pref.setTitle(ssb);

        pref.setSummary(R.string.cert_download_prohibition);
        pref.setEnabled(false);
    }

    @Override
    public void deleteButtonPressed(CertItemPreference certItem) {
        // The id is stored before showing the dialog because the confirmation result carries only
        // request and result codes.
        mCertItemId = certItem.getCertId();
        ConfirmDialogFragment.ConfirmDialogBuilder builder = new ConfirmDialogFragment.ConfirmDialogBuilder()
                .setTitle(getString(R.string.cert_delete))
                .setMessage(getString(R.string.cert_delete_message, certItem.getTitle()))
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
                .setMessage(getString(R.string.cert_reset_message, certItem.getTitle()))
                .setIcon(android.R.drawable.ic_dialog_alert);
        ConfirmDialogFragment confirmDialog = builder.build(REQUEST_CODE_CERT_RESET);
        confirmDialog.setTargetFragment(this, REQUEST_CODE_CERT_RESET);
        confirmDialog.show(getParentFragmentManager(), TAG_CERT_RESET);
    }

    @Override
    public void onConfirmDialogResult(int requestCode, int resultCode, Bundle data) {
        // Only result code 3 acts; any other code leaves the certificates unchanged.
        if (resultCode == 3) {
            if (requestCode == REQUEST_CODE_CERT_DELETE) {
                CertManager.deleteCert(mCertItemId);
                rebuildCertList();
            } else if (requestCode == REQUEST_CODE_CERT_RESET) {
                CertManager.clearHost(mCertItemId);
                rebuildCertList();
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.cert_preferences, rootKey);

        CertDownloadPreference certDownload = findPreference("cert_download");
        certDownload.setOnPreferenceChangeListener(this);
        if (!AppUtil.isAuthenticated()
                || AppUtil.isDownloadDisabled()
                || (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                && !PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            setPreferenceLocked(certDownload);
        }
        PreferenceCategory certList = (PreferenceCategory) findPreference("cert_list");
        certList.setOnPreferenceChangeListener(this);

        // Restoring the id lets a confirmation dialog that survived recreation still act on the
        // same certificate.
        if (bundle != null) {
            mCertItemId = bundle.getLong(KEY_CERT_ITEM_ID);
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference p) {
        // 連続クリックガード
        long now = System.currentTimeMillis();
        // For example, a second tap 150 ms after the last dialog is dropped; a tap at 250 ms
        // proceeds and resets the timer.
        if ((now - mDialogDisplayedTime) < GUARD_TIME) {
            return;
        }
        mDialogDisplayedTime = now;

        String key = p.getKey();
        if (p instanceof CertItemPreference) {
            CertItemDialog dialog = CertItemDialog.create(key);
            dialog.setTargetFragment(this, 0);
            dialog.show(getParentFragmentManager(), key);
        } else if (key.equals("cert_download")) {
            super.onDisplayPreferenceDialog(p);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the client-certificate choices remembered by WebView, so later WebView requests
        // ask again against the current set of certificates.
        WebView.clearClientCertPreferences(null);
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object objValue) {
        // The list is rebuilt on every change, including for the download URL.
        rebuildCertList();
        if (pref.getKey().equals("cert_download")) {
            CertDownloadPreference certDownloadPreference = (CertDownloadPreference)pref;
            // An invalid URL shows an error with only a positive button, since the negative text
            // is null.
            if (!certDownloadPreference.isValidUrl(objValue.toString())) {
                ConfirmDialogFragment.ConfirmDialogBuilder builder = new ConfirmDialogFragment.ConfirmDialogBuilder()
                        .setMessage(getString(R.string.bookmark_url_not_valid))
                        .setNegativeText(null);
                ConfirmDialogFragment confirmDialog = builder.build(REQUEST_CODE_URL_NOT_VALID);
                confirmDialog.setTargetFragment(this, REQUEST_CODE_URL_NOT_VALID);
                confirmDialog.show(getParentFragmentManager(), TAG_URL_NOT_VALID);
            }
        }
        // Always returning false means the new value is never stored.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        rebuildCertList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_CERT_ITEM_ID, mCertItemId);
    }
}
