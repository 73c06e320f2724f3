package jp.co.obranix.consumer.ifilter;

import android.app.Application;

import app.device.AppState;

/**
 * Process start: every class reads the application context from AppState.appContext.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppState.appContext = this;
    }
}
