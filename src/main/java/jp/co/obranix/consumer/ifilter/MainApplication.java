package jp.co.obranix.consumer.ifilter;

import android.app.Application;
import android.os.Build;

import app.device.AppState;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;

/**
 * Process start: every class reads the application context from AppState.appContext, and every
 * notification posts to a channel made here.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppState.appContext = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createNotificationChannels(this);
        }
    }
}
