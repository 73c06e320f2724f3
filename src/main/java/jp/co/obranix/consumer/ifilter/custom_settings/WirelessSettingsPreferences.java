/*
 * Shows Wi-Fi state as a checkbox and offers entries for Wi-Fi settings and mobile network
 * settings. onCreatePreferences wires listeners and sets the initial summary. onResume registers
 * two broadcast receivers that keep the checkbox's summary and its checked and enabled state in
 * step with Wi-Fi and connectivity broadcasts, and onPause unregisters them, so the two calls must
 * stay paired. onResume also decides whether the Wi-Fi settings entry opens directly or goes
 * through onPreferenceClick. That method registers a deferred BlockDecider built from AppWatcher's
 * settings packages and activity names and starts TemporaryUnblockActivity. From Android Q the
 * checkbox is disabled and never wired for clicks.
 */
package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;

import app.device.AppState;
import app.device.DeviceSettings;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;
import jp.co.obranix.consumer.ifilter.blocker.BlockDecider;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.blocker.TemporaryUnblockListener;

public class WirelessSettingsPreferences extends BasePreferenceController {
    CheckBoxPreference wifiPreference;
    PreferenceScreen wifiSettingsScreen;
    PreferenceScreen mobileNetworkScreen;

    public WirelessSettingsPreferences(PreferenceFragment fragment) {
        super(fragment);
    }

    /**
     * Transitional states disable the checkbox so it cannot be toggled mid-change; final states
     * set the checked value and re-enable it only below Q, keeping it disabled on Q and later as
     * onCreatePreferences left it.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
                return;

            // A missing extra defaults to WIFI_STATE_UNKNOWN, which falls to the default branch
            // and changes nothing but the log.
            final int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

            switch (wifiState) {    
            case WifiManager.WIFI_STATE_DISABLING:
                Log.d("WIRELESS", "[Wifi] DISABLING");
                wifiPreference.setSummary(R.string.wifi_status_disabling);
                wifiPreference.setEnabled(false);
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                Log.d("WIRELESS", "[Wifi] DISABLED");
                wifiPreference.setSummary(R.string.wifi_status_disabled);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    wifiPreference.setEnabled(true);
                wifiPreference.setChecked(false);
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                Log.d("WIRELESS", "[Wifi] ENABLING");
                wifiPreference.setSummary(R.string.wifi_status_enabling);
                wifiPreference.setEnabled(false);
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                Log.d("WIRELESS", "[Wifi] ENABLED");
                wifiPreference.setSummary(R.string.wifi_status_enabled);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    wifiPreference.setEnabled(true);
                wifiPreference.setChecked(true);
                break;
            default:
                Log.d("WIRELESS", "[Wifi] UNKNOWN");
                break;
            }
        }
    };

    /**
     * Only a Wi-Fi CONNECTED event changes the UI, replacing the summary with the SSID plus the
     * connected suffix; every other Wi-Fi or mobile state is only logged.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;

            String action = intent.getAction();
            if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
                return;

            // The extra may be absent, so both blocks below check networkInfo for null before
            // reading its type.
            final NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            if (networkInfo != null &&
                    networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                final NetworkInfo.State wifiState = networkInfo.getState();
                if (wifiState == NetworkInfo.State.CONNECTING) {
                    Log.d("WIRELESS", "[Wifi] CONNECTING");
                } else if (wifiState == NetworkInfo.State.CONNECTED) {
                    Log.d("WIRELESS", "[Wifi] CONNECTED");

                    // getSSID() returns the name wrapped in double quotes when it decodes as
                    // UTF-8, so the summary shows them; null, when Wi-Fi is off, leaves the
                    // summary unchanged.
                    String ssid = getConnectedSsid();
                    if (ssid != null)
                        wifiPreference.setSummary(ssid + host.getString(R.string.wifi_status_connected));

                } else if (wifiState == NetworkInfo.State.DISCONNECTING) {
                    Log.d("WIRELESS", "[Wifi] DISCONNECTING");
                } else if (wifiState == NetworkInfo.State.DISCONNECTED) {
                    Log.d("WIRELESS", "[Wifi] DISCONNECTED");
                } else {
                    Log.d("WIRELESS", "[Wifi] UNKNOWN");
                }
            }

            if (networkInfo != null &&
                    networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                final NetworkInfo.State mobileState = networkInfo.getState();
                if (mobileState == NetworkInfo.State.CONNECTING) {
                    Log.d("WIRELESS", "[3G] CONNECTING");
                } else if (mobileState == NetworkInfo.State.CONNECTED) {
                    Log.d("WIRELESS", "[3G] CONNECTED");
                } else if (mobileState == NetworkInfo.State.DISCONNECTING) {
                    Log.d("WIRELESS", "[3G] DISCONNECTING");
                } else if (mobileState == NetworkInfo.State.DISCONNECTED) {
                    Log.d("WIRELESS", "[3G] DISCONNECTED");
                } else {
                    Log.d("WIRELESS", "[3G] UNKNOWN");
                }
            }
        }
    };

    /**
     * Both builders create system settings intents with NEW_TASK and CLEAR_TOP, so they can be
     * started from a non-activity context and reuse an existing screen.
     */
    public static Intent getWirelessSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent getWifiSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Uses the application context from AppState rather than the host; returns null when the
     * WifiManager is missing or Wi-Fi is off.
     */
    private String getConnectedSsid() {
        WifiManager wifiManager = (WifiManager)AppState.appContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo.getSSID();
        }

        return null;
    }

    /**
     * The result is ignored; the checkbox changes only when wifiStateReceiver reports the new
     * state. From Android Q this call does not change Wi-Fi for ordinary apps, and the checkbox is
     * disabled there.
     */
    private void setWifiEnabled(boolean enabled) {
        WifiManager wifiManager = (WifiManager)AppState.appContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null)
            wifiManager.setWifiEnabled(enabled);
    }

    /**
     * Sets the initial state before any broadcast arrives; whenever Wi-Fi is enabled it shows the
     * connected text, with the SSID prefixed when one is returned.
     */
    private void updateWifiSummary() {
        WifiManager wifiManager = (WifiManager)AppState.appContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            String ssid = getConnectedSsid();
            if (ssid != null)
                wifiPreference.setSummary(ssid + host.getString(R.string.wifi_status_connected));
            else
                wifiPreference.setSummary(R.string.wifi_status_connected);
            wifiPreference.setChecked(true);
        } else {
            wifiPreference.setSummary(R.string.wifi_status_disabled);
            wifiPreference.setChecked(false);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState) {
        host.addPreferencesFromResource(R.xml.preference_wireless);
        
        mobileNetworkScreen = (PreferenceScreen)host.findPreference("mobile_network");

        wifiPreference = (CheckBoxPreference)host.findPreference("wifi");
        wifiSettingsScreen = (PreferenceScreen)host.findPreference("wifi_settings");
        // Below Q a click toggles Wi-Fi through onPreferenceClick; from Q on the checkbox is
        // display only.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            wifiPreference.setOnPreferenceClickListener(this);
        else
            wifiPreference.setEnabled(false);
        // The mobile network entry is kept only on devices with telephony; otherwise it is removed
        // from the root screen keyed "preference_wireless".
        if (host.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            mobileNetworkScreen.setOnPreferenceClickListener(this);
        } else {
            ((PreferenceScreen)host.findPreference("preference_wireless")).removePreference(mobileNetworkScreen);
        }
        
        // Needs wifiPreference already looked up above.
        updateWifiSummary();

    }

    @Override
    protected void onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so each onPause must follow a matching onResume.
        host.unregisterReceiver(wifiStateReceiver);
        host.unregisterReceiver(connectivityReceiver);
    }

    @Override
    protected void onResume() {
        // Both actions are sticky broadcasts, so each receiver gets the current state right after
        // registering, which refreshes the checkbox on every resume.
        host.registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        host.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Open the Wi-Fi settings directly unless they must go through a temporary unblock
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !DeviceSettings.isLgeTablet(host.getContext()) || !AppWatcher.getInstance().isBlockingPending())  {
            wifiSettingsScreen.setOnPreferenceClickListener(null);
            wifiSettingsScreen.setIntent(getWifiSettingsIntent());
        }
        else {
            // The intent is cleared because onPreferenceClick returns false, which would otherwise
            // let the framework open the settings screen at once.
            wifiSettingsScreen.setOnPreferenceClickListener(this);
            wifiSettingsScreen.setIntent(null);
        }    

    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        // Both entries share the same deferred block and dialog; only the request code differs, 4
        // for mobile network and 2 for Wi-Fi settings, so the host activity can tell the results
        // apart.
        if ("mobile_network".equals(key) ||
                "wifi_settings".equals(key)) {
            BlockDecider deferredBlock = new BlockDecider(
                    AppWatcher.getInstance().getSettingsPackages(),
                    AppWatcher.getInstance().getSettingsActivityNames(),
                    null,
                    new TemporaryUnblockListener(),
                    null
            );

            AppWatcher.getInstance().setDeferredBlock(deferredBlock);

            Intent i = new Intent(host.getActivity(), TemporaryUnblockActivity.class);
            i.putExtra("dialog_title", host.getContext().getString(R.string.temporary_unblock_for_settings));
            i.putExtra("dialog_message", host.getContext().getString(R.string.temporary_unblock_for_settings_msg));
            i.putExtra("dialog_icon_attr", android.R.attr.alertDialogIcon);
            i.putExtra("use_pending_excluder", true);
            i.putExtra("show_keep_option", false);

            if ("mobile_network".equals(key))
                host.getActivity().startActivityForResult(i, 4);
            else
                host.getActivity().startActivityForResult(i, 2);
        } else if ("wifi".equals(key)) {
            // The checkbox has already flipped, so its new value is sent to setWifiEnabled and
            // then flipped back. It keeps the old state until the receiver reports the result; for
            // example, tapping an unchecked box enables Wi-Fi and shows it unchecked until ENABLED
            // arrives.
            CheckBoxPreference pref = (CheckBoxPreference)preference;
            setWifiEnabled(pref.isChecked());
            pref.setChecked(!pref.isChecked());
        }

        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }
}
