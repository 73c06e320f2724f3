package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import jp.co.obranix.consumer.ifilter.custom_settings.tablet.MainPreference;

/**
 * One pane of MainPreference. The pane's controller builds its preferences and follows its
 * resume/pause; the controller also uses the pane as its Context, so those calls go to the
 * activity.
 */
public class BaseSettingsFragment extends PreferenceFragment {
    protected BasePreferenceController controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller.onCreatePreferences(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainPreference) getActivity()).setCurrentFragment(this);
        controller.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.onPause();
        ((MainPreference) getActivity()).setCurrentFragment(null);
    }

    public ContentResolver getContentResolver() {
        return getActivity().getContentResolver();
    }

    public Object getSystemService(String name) {
        return getActivity().getSystemService(name);
    }

    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return getActivity().registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        getActivity().unregisterReceiver(receiver);
    }
}
