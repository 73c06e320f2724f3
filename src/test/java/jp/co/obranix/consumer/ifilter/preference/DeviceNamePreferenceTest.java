package jp.co.obranix.consumer.ifilter.preference;

import static jp.co.obranix.consumer.ifilter.preference.ApplicationPreferencesActivityTest.editDialog;
import static jp.co.obranix.consumer.ifilter.preference.ApplicationPreferencesActivityTest.licence;
import static jp.co.obranix.consumer.ifilter.preference.ApplicationPreferencesActivityTest.ok;
import static jp.co.obranix.consumer.ifilter.preference.ApplicationPreferencesActivityTest.openFromBrowserMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.DeviceSettings;
import app.device.SettingsStore;
import jp.co.obranix.business.ifilter.gpr.R;

/** The device-name field: no control characters, Shift_JIS only, at most 60 characters, never empty. */
@RunWith(RobolectricTestRunner.class)
public class DeviceNamePreferenceTest {
    @After
    public void clear() {
        SettingsStore.commonStore.clear();
    }

    @Test
    public void fieldDropsControlAndNonShiftJisInputAndCutsAtSixty() {
        licence("AR0001", 2, "20301231");
        Activity activity = openFromBrowserMenu(R.id.application_preferences_menu_id);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.settings);
        AlertDialog dialog = editDialog(fragment, "devicename");
        EditText field = dialog.findViewById(android.R.id.edit);

        field.setText("PC\t1");
        assertEquals("", field.getText().toString());
        field.setText("PC\uD83D\uDE00");
        assertEquals("", field.getText().toString());
        field.setText("端末ｶﾅ");
        field.getText().append("\u0007");
        assertEquals("端末ｶﾅ", field.getText().toString());
        field.setText("a".repeat(70));
        assertEquals(60, field.getText().length());

        field.setText("");
        ok(dialog);
        assertEquals("", DeviceSettings.getDeviceName(activity));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("devicename_updated", false));
    }
}
