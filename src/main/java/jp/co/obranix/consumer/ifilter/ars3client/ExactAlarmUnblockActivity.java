package jp.co.obranix.consumer.ifilter.ars3client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.blocker.BlockDecider;

public class ExactAlarmUnblockActivity extends Activity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        overridePendingTransition(0, 0);
        AppWatcher.getInstance().setPendingBlock(new BlockDecider(null, new String[]{"com.android.settings.Settings$AlarmsAndRemindersAppActivity", "com.android.settings.homepage.DeepLinkHomepageActivity", "com.android.settings.spa.SpaActivity"}, null, null, null));
        Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
        intent.setData(Uri.parse("package:jp.co.obranix.business.ifilter.gpr"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }
}
