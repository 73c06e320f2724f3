package auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.PasswordCheckThread;

/**
 * Asks for the password before protection is removed or a protected settings screen opens; the
 * same check as the temporary unblock. Returns RESULT_OK only for the right password.
 */
public class AuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View view = getLayoutInflater().inflate(R.layout.password_dialog, null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.auth_password_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String password = ((EditText) view.findViewById(R.id.password)).getText().toString();
                        new PasswordCheckThread(AuthActivity.this, password) {
                            @Override
                            protected void onResult(int result) {
                                super.onResult(result);
                                setResult(result == PASSWORD_OK ? RESULT_OK : RESULT_CANCELED);
                                finish();
                            }
                        }.start();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
