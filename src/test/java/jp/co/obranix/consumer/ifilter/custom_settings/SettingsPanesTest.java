/*
 * Opens each pane of MainPreference through the shared helpers and checks two things. First, its
 * check boxes and summaries must mirror the system state the test sets beforehand. Second, its
 * settings entries must go through the temporary unblock before a system settings screen starts,
 * each under its own request code. The sound pane writes its check boxes straight into
 * Settings.System and stores a picked ringtone as the default. Without notification policy access,
 * that pane sends the user to the access screen instead. System state is set through Robolectric's
 * shadows of the Wi-Fi, location and notification services.
 */
package jp.co.obranix.consumer.ifilter.custom_settings;

import static jp.co.obranix.consumer.ifilter.custom_settings.tablet.MainPreferenceTest.click;
import static jp.co.obranix.consumer.ifilter.custom_settings.tablet.MainPreferenceTest.open;
import static jp.co.obranix.consumer.ifilter.custom_settings.tablet.MainPreferenceTest.pane;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;
import jp.co.obranix.consumer.ifilter.custom_settings.tablet.MainPreference;
import jp.co.obranix.consumer.ifilter.custom_settings.tablet.PreferenceFragmentAbout;
import jp.co.obranix.consumer.ifilter.custom_settings.tablet.PreferenceFragmentDateTime;
import jp.co.obranix.consumer.ifilter.custom_settings.tablet.PreferenceFragmentLocation;
import jp.co.obranix.consumer.ifilter.custom_settings.tablet.PreferenceFragmentSound;
import jp.co.obranix.consumer.ifilter.custom_settings.tablet.PreferenceFragmentWireless;

/** The panes of MainPreference show the system settings they read and change the ones they write. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPanesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /** A tap on key asks for the temporary unblock; once it succeeds MainPreference opens the settings screen. */
    private static void unblockOpens(MainPreference activity, String key, int requestCode, String action) {
        click(pane(activity), key);
        // The tap must start TemporaryUnblockActivity for a result under the request code given
        // for that entry, 0 to 3 across this file's tests.
        ShadowActivity.IntentForResult unblock = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TemporaryUnblockActivity.class.getName(), unblock.intent.getComponent().getClassName());
        assertEquals(requestCode, unblock.requestCode);
        // Feeds RESULT_OK back with no data, as if the unblock succeeded; only after this is the
        // settings screen expected to start.
        shadowOf(activity).receiveResult(unblock.intent, Activity.RESULT_OK, null);
        assertEquals(action, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void wirelessPaneFollowsWifiStateAndOpensWifiSettings() {
        // Wi-Fi is switched on before the activity opens, so the check box's first state comes
        // from it.
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        MainPreference activity = open(PreferenceFragmentWireless.class);
        CheckBoxPreference wifi = (CheckBoxPreference) pane(activity).findPreference("wifi");
        assertTrue(wifi.isChecked());
        assertFalse(wifi.isEnabled()); // apps cannot switch Wi-Fi from API 29

        // While open, the pane is expected to follow Wi-Fi state broadcasts: the disabled state
        // should uncheck the box and set the disabled summary.
        activity.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        // Idling the main looper delivers the broadcast before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wifi.isChecked());
        assertEquals(activity.getString(R.string.wifi_status_disabled), wifi.getSummary());

        unblockOpens(activity, "wifi_settings", 2, Settings.ACTION_WIFI_SETTINGS);
    }

    @Test
    public void soundPaneShowsAndWritesTheSystemSoundSettings() {
        // Access is granted so the pane opens normally; soundPaneAsksForNotificationPolicyAccess
        // covers the refused case.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        Settings.System.putInt(resolver, Settings.System.DTMF_TONE_WHEN_DIALING, 1);
        MainPreference activity = open(PreferenceFragmentSound.class);
        PreferenceFragment pane = pane(activity);
        assertTrue(((CheckBoxPreference) pane.findPreference("dtmf")).isChecked());
        assertFalse(((CheckBoxPreference) pane.findPreference("audible_selection")).isChecked());

        // Each tap toggles its box and writes the new state: dtmf goes from 1 to 0, and
        // audible_selection from unchecked to 1.
        click(pane, "dtmf");
        click(pane, "audible_selection");
        // The default -1 tells a missing write apart from a written 0.
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.DTMF_TONE_WHEN_DIALING, -1));
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.SOUND_EFFECTS_ENABLED, -1));

        // The ringtone entry opens the system ringtone picker for a result; the URI returned with
        // RESULT_OK is expected to become the default ringtone.
        click(pane, "ringtone");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.intent.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void soundPaneAsksForNotificationPolicyAccess() {
        // With access refused, opening the pane must on its own start the notification policy
        // access settings.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(false);
        MainPreference activity = open(PreferenceFragmentSound.class);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void locationPaneMirrorsTheProvidersAndOpensLocationSettings() {
        // GPS on and network location off, so the two boxes are expected in opposite states.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainPreference activity = open(PreferenceFragmentLocation.class);
        assertTrue(((CheckBoxPreference) pane(activity).findPreference("gps")).isChecked());
        assertFalse(((CheckBoxPreference) pane(activity).findPreference("wireless_location")).isChecked());
        // Location uses request code 0 and a literal action string for the location source
        // settings screen.
        unblockOpens(activity, "location", 0, "android.settings.LOCATION_SOURCE_SETTINGS");
    }

    @Test
    public void dateTimePaneShowsAutomaticTimeAndOpensDateSettings() {
        // AUTO_TIME is a Settings.Global value; 1 means automatic time is on, which the auto_time
        // box should show.
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, 1);
        MainPreference activity = open(PreferenceFragmentDateTime.class);
        assertTrue(((CheckBoxPreference) pane(activity).findPreference("auto_time")).isChecked());
        unblockOpens(activity, "date_time_settings", 1, Settings.ACTION_DATE_SETTINGS);
    }

    @Test
    public void aboutPaneShowsTheModelAndOpensDeviceInfo() {
        MainPreference activity = open(PreferenceFragmentAbout.class);
        // The model entry's summary must equal Build.MODEL as reported in the test environment.
        assertEquals(Build.MODEL, pane(activity).findPreference("device_model").getSummary());
        unblockOpens(activity, "device_info_settings", 3, Settings.ACTION_DEVICE_INFO_SETTINGS);
    }
}
