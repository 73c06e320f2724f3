package jp.co.obranix.consumer.ifilter.ars3client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.device.AppState;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;

/**
 * The password gate for a temporary unblock. It shows PasswordDialogFragment with the caller's
 * extras (dialog_title, dialog_message, dialog_icon_attr, show_keep_option) and checks the typed
 * password with a PasswordCheckThread. A right password gives RESULT_OK and, with
 * use_pending_excluder, moves the caller's deferred block decider in; without it the temporary
 * unblock starts (AppState.status 1) until endTemporaryUnblock. Started again while an unblock
 * runs (the notification action), it ends the unblock.
 */
public class TemporaryUnblockActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean usePendingExcluder = intent.getBooleanExtra("use_pending_excluder", false);
        if (!usePendingExcluder && AppState.status != 0) {
            endTemporaryUnblock();
            finish();
            return;
        }
        if (savedInstanceState == null) {
            new PasswordDialogFragment.PasswordDialogBuilder()
                    .setTitle(intent.getStringExtra("dialog_title"))
                    .setMessage(intent.getStringExtra("dialog_message"))
                    .setIconAttribute(intent.getIntExtra("dialog_icon_attr", -1))
                    .setShowKeepOption(intent.getBooleanExtra("show_keep_option", false))
                    .build().show(getFragmentManager(), "password");
        }
    }

    /**
     * Checks the password off the main thread. keepPassword is not used: no caller shows the keep
     * option.
     */
    public void startUnblockDialog(boolean keepPassword, String password) {
        new PasswordCheckThread(this, password) {
            @Override
            protected void onResult(int result) {
                super.onResult(result);
                if (result == PASSWORD_OK) {
                    if (getIntent().getBooleanExtra("use_pending_excluder", false)) {
                        AppWatcher.getInstance().restoreDeferredBlock();
                        if (getIntent().getBooleanExtra("show_success_toast", true)) {
                            NotificationHelper.showToastRes(R.string.temporary_unblock_keep);
                        }
                    } else {
                        AppState.status = 1;
                    }
                    setResult(RESULT_OK);
                }
                finish();
            }
        }.start();
    }

    /** Ends a running temporary unblock and drops any exemption decider. */
    public static void endTemporaryUnblock() {
        AppState.status = 0;
        AppWatcher.getInstance().setPendingBlock(null);
    }
}
