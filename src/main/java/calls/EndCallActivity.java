package calls;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by the end-call notification (tap or full-screen intent): it brings the app over the
 * screen of the call just ended and closes at once; the notification keeps the message.
 */
public class EndCallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
