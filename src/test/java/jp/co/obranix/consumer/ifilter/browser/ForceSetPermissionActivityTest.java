/*
 * Exercises the forced-permission screen the browser opens while permissions are missing.
 * `agreeAndDeny` ticks the agreement, presses the button, checks that exactly the missing
 * permissions were requested, and feeds back a denial for each. The first test expects the
 * app-details settings to open directly. The second stores a licensed state and first-settings
 * completion, then expects a temporary-unblock screen first; only its OK result leads to the
 * settings. `tearDown` clears the licence values the second test writes.
 */
package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.CheckBox;

import androidx.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.device.SettingsStore;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.util.PermissionHelper;

/** Agreeing asks for the missing permissions; a final denial opens the app's settings, behind a temporary unblock once licensed. */
@RunWith(RobolectricTestRunner.class)
public class ForceSetPermissionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Resets the three licence values written by the licensed test so other tests start from
        // the plain state.
        SettingsStore.commonStore.putString("ARID", "");
        SettingsStore.commonStore.putInt("AUTH_STATUS", 0);
        SettingsStore.commonStore.putString("AUTH_EXPIRE_TIME", "");
    }

    /** Opened by the browser while permissions are missing; agree, ask, everything denied for good. */
    private ForceSetPermissionActivity agreeAndDeny() {
        // Resets the static singleton before the browser starts.
        ReflectionHelpers.setStaticField(AppWatcher.class, "instance", null); // this test's context
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent("ACRION_INTENT_ACTIVATE")).setup().get();
        ForceSetPermissionActivity screen = Robolectric.buildActivity(ForceSetPermissionActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        ((CheckBox) screen.findViewById(R.id.agreed_checkbox)).setChecked(true);
        screen.findViewById(R.id.btn_force).performClick();
        // Robolectric records the request instead of showing the system prompt, so the requested
        // array can be compared with the helper's list.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(PermissionHelper.getMissingPermissions(false), asked);
        // Builds one `PERMISSION_DENIED` entry per requested permission, keeping the result arrays
        // the same length as the request.
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Calls the result handler directly with request code 0, as if the user had denied every
        // permission.
        screen.onRequestPermissionsResult(0, asked, denied);
        return screen;
    }

    @Test
    public void aFinalDenialOpensTheAppSettings() {
        ForceSetPermissionActivity screen = agreeAndDeny();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void onceLicensedTheSettingsOpenAfterATemporaryUnblock() {
        // Status 2, the expiry value and `done_first_settings` together put the app in the state
        // where opening settings first needs an unblock.
        SettingsStore.commonStore.putString("ARID", "arid-1");
        SettingsStore.commonStore.putInt("AUTH_STATUS", 2);
        SettingsStore.commonStore.putString("AUTH_EXPIRE_TIME", "20991231");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("done_first_settings", true).apply();
        ForceSetPermissionActivity screen = agreeAndDeny();
        Intent unblock = shadowOf(screen).getNextStartedActivity();
        assertEquals(TemporaryUnblockActivity.class.getName(), unblock.getComponent().getClassName());
        // The unblock screen is given a title through the "dialog_title" extra, taken from the
        // `temporary_unblock_for_settings` string.
        assertEquals(app.getString(R.string.temporary_unblock_for_settings), unblock.getStringExtra("dialog_title"));
        // Delivers RESULT_OK for the unblock intent; only after this do the app-details settings
        // open.
        shadowOf(screen).receiveResult(unblock, Activity.RESULT_OK, null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
