/*
 * Installs a PKCS#12 client certificate handed over by an ACTION_VIEW intent. onCreate checks that
 * the app has an HDID, copies the content URI's bytes into pkcs12Bytes and, for the
 * application/x-pkcs12 type, shows a password dialog unless the certificate limit is reached.
 * Confirming the dialog starts ImportTask, which opens the bytes with the password and saves the
 * key store through CertManager in doInBackground. A wrong password reopens the same dialog with
 * an error; every other outcome, a cancel or onPause ends the activity with finish().
 */
package jp.co.obranix.consumer.ifilter.clientauth;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import app.cert.CertManager;
import app.device.SettingsStore;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.browser.WrapActivity;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.ProgressTask;

public class CertInstaller extends WrapActivity {
    /**
     * Task started from the password dialog's OK button; showPasswordDialog and onPause dismiss
     * its progress dialog and drop the reference.
     */
    private ImportTask importTask;
    private boolean fromDownload;
    /**
     * Raw file content, assigned only in onCreate and read by every ImportTask run, so a retry
     * after a wrong password reuses the same bytes.
     */
    private byte[] pkcs12Bytes;
    private AlertDialog passwordDialog;
    /**
     * Kept for the activity's life so each reopened dialog reuses one inflated view together with
     * its error text.
     */
    private final PasswordForm passwordForm = new PasswordForm();

    /**
     * The outcome travels in resultCode, set in doInBackground and switched on in onPostExecute: 0
     * saved, 1 wrong password, 2 over the limit, 3 duplicate; any other non-zero code from
     * saveCert reaches the base class with FALSE.
     */
    class ImportTask extends ProgressTask {
        private String password;
        private int resultCode;

        ImportTask(final Context context, final String password) {
            super(context, getString(R.string.extracting_pkcs12), getString(R.string.cert_saved), getString(R.string.cert_not_saved));
            this.password = password;
            this.resultCode = 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps a tap outside from closing the progress dialog while the import runs.
            this.mDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            KeyStore keyStore = CertManager.loadPkcs12(pkcs12Bytes, this.password);
            if (keyStore == null) {
                // パスワード誤り
                this.resultCode = 1;
                // This null result never reaches super.onPostExecute, because case 1 returns
                // before that call.
                return null;
            }

            // A non-zero code both selects the message in onPostExecute and makes the result
            // FALSE.
            this.resultCode = CertManager.saveCert(keyStore);
            if (this.resultCode != 0) {
                return Boolean.FALSE;
            }

            return Boolean.TRUE;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Boolean result) {
            switch (this.resultCode) {
            case 0:
                // WebViewを生成してからクライアント証明書の選択状態をクリアする
                WebView dummy = new WebView(mContext);
                WebView.clearClientCertPreferences(null);
                break;

            // Instead of finishing, closes the progress dialog, clears the password field, shows
            // the error and rebuilds the dialog, so the user retries with the bytes already read.
            case 1:
                super.dismissDialog();
                passwordForm.setFieldText(R.id.credential_password, "");
                passwordForm.showError(R.string.password_error);
                showPasswordDialog();
                return;

            case 2:
                showToastAndFinish(R.string.cert_over_max);
                return;

            case 3:
                showToastAndFinish(R.string.cert_duplicate);
                return;
            }
            // Reached for code 0 and for any code not listed above; the result goes to the base
            // class and the activity then finishes.
            super.onPostExecute(result);

            finish();
        }
    }

    @SuppressLint("InflateParams")
    private void showPasswordDialog() {
        View form = passwordForm.getRootView();

        // The first call inflates the form; the download message is set only here, so retries do
        // not append it again.
        if (form == null) {
            form = View.inflate(this, R.layout.pkcs12_password_dialog, null);
            passwordForm.setRootView(form);
            if (fromDownload) {
                // ダウンロードからP12をインストールする場合には、P12のパスワードを入力するように文言を追加する
                passwordForm.setFieldText(R.id.msg, AppUtil.getStringResource(R.string.credential_password) + AppUtil.getStringResource(R.string.credential_password_from_download));
            }
        } else {
            // A view can have only one parent, so the form is detached from the previous dialog
            // before the new one adopts it.
            ViewGroup parent = (ViewGroup) form.getParent();
            if (parent != null) {
                parent.removeView(form);
            }
        }

        // Closes whatever dialog or progress dialog is still showing before the new dialog opens.
        if (this.passwordDialog != null) {
            this.passwordDialog.dismiss();
            this.passwordDialog = null;
        }

        if (importTask != null) {
            importTask.dismissDialog();
            importTask = null;
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(form)
                .setTitle(AppUtil.getStringWithAppName(R.string.pkcs12_password_dialog_title))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With the field cleared, onPause will not act on the dialog that is
                        // closing.
                        passwordDialog = null;
                        final String password = passwordForm
                                .getFieldText(R.id.credential_password);

                        // The task is started on the main thread half a second after the click,
                        // not inside the listener.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                importTask = new ImportTask(
                                        CertInstaller.this, password);
                                importTask.execute();
                            }
                        }, 500);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        passwordDialog = null;
                        // The cancel button and a back-key cancel both end the install with the
                        // not-saved message.
                        showToastAndFinish(R.string.cert_not_saved);
                    }
                }).create();
        this.passwordDialog = dialog;
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                passwordDialog = null;
                showToastAndFinish(R.string.cert_not_saved);
            }
        });
        this.passwordDialog.show();
    }

    private void showToastAndFinish(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        finish();
    }

    private void showMessageAndFinish(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the opening animation; onPause does the same when leaving.
        overridePendingTransition(0, 0);

        if (SettingsStore.commonStore.getString("HDID").length() == 0) {
            // 未アクティベーション時
            showMessageAndFinish(AppUtil.getStringWithAppName(R.string.app_not_initialized));
            return;
        }

        String action = null;
        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();
        }

        // Only changes the dialog text; a missing intent or extra counts as false.
        this.fromDownload = intent != null && intent.getBooleanExtra("from_download", false);

        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();
            String type = intent.getType();
            if (data != null && type != null) {
                InputStream in = null;
                try {
                    in = this.getContentResolver().openInputStream(data);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int length;
                    // Copies the stream in 1 KB chunks; read returns -1 at end of stream, which
                    // ends the loop.
                    while ((length = in.read(buf)) > 0) {
                        bos.write(buf, 0, length);
                    }
                    bos.flush();

                    this.pkcs12Bytes = bos.toByteArray();
                } catch (Exception e) {
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                }

                // Falls through to finish() below when reading failed, leaving pkcs12Bytes null,
                // or when the MIME type is anything else.
                if (null != this.pkcs12Bytes
                        && "application/x-pkcs12".equals(type)) {
                    // 証明書上限数に達した場合の考慮
                    if (CertManager.isCertLimitReached()) {
                        showToastAndFinish(R.string.cert_over_max);
                        return;
                    }
                    showPasswordDialog();
                    return;
                }
            }
        }

        // Reached for every intent that did not open the password dialog.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);

        // Leaving the screen abandons the install: both dialogs are closed and the activity
        // finishes.
        if (this.passwordDialog != null) {
            this.passwordDialog.dismiss();
            this.passwordDialog = null;
        }

        if (importTask != null) {
            importTask.dismissDialog();
            importTask = null;
        }
        finish();
    }
}
