package calls;

import android.app.Activity;
import android.os.Bundle;

import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;

/**
 * Target of the end-call notification (tap and full-screen intent): takes the user from the
 * dialer of the refused call to the home screen.
 */
public class EndCallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppWatcher.getInstance().stopResident();
        finish();
    }
}
