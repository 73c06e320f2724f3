package jp.co.obranix.consumer.ifilter.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

/**
 * The activation notice shown over a screen while the app is not activated (no valid licence).
 */
public class ActivateInfoActivity extends Activity {

    /**
     * Opens the notice from {@code activity} when the app is not activated.
     * @return true if the notice was opened
     */
    public static boolean show(Activity activity, int requestCode) {
        if (AppUtil.isAuthenticated()) {
            return false;
        }
        activity.startActivityForResult(new Intent(activity, ActivateInfoActivity.class), requestCode);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.activate_info_message);
        setContentView(text);
    }
}
