/*
 * Started from ResidentService.onTaskRemoved, it shows nothing: on devices where
 * DeviceSettings.isNpDevice is true it stops the resident watcher, then finishes at once.
 */
package jp.co.obranix.consumer.ifilter.service;

import android.app.Activity;
import android.os.Bundle;

import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;

import app.device.DeviceSettings;

public class ServiceKeepActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DeviceSettings.isNpDevice()) {
            AppWatcher.getInstance().stopResident();
        }

        finish();
    }
}
