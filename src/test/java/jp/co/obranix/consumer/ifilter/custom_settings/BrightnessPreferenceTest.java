package jp.co.obranix.consumer.ifilter.custom_settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.obranix.business.ifilter.gpr.R;

/** The display pane's brightness dialog shows and sets the system brightness. */
@RunWith(RobolectricTestRunner.class)
public class BrightnessPreferenceTest {
    /** Framework host of the pane's preferences (MainPreference until it joins the build). */
    public static class Host extends PreferenceActivity {
    }

    private SeekBar openDialog(PreferenceActivity activity) {
        activity.addPreferencesFromResource(R.xml.preference_display);
        activity.getPreferenceScreen().onItemClick(null, null, 0, 0);
        BrightnessPreference pref = (BrightnessPreference) activity.findPreference("brightness");
        return pref.getDialog().findViewById(R.id.seekbar);
    }

    @Test
    public void manualModeSetsScreenBrightness() {
        PreferenceActivity activity = Robolectric.setupActivity(Host.class);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        SeekBar seekBar = openDialog(activity);
        assertEquals(98, seekBar.getProgress());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 170, true);
        assertEquals(200, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
    }

    @Test
    public void autoModeIsReadFromTheBrightnessMode() {
        PreferenceActivity activity = Robolectric.setupActivity(Host.class);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        SeekBar seekBar = openDialog(activity);
        assertEquals(100, seekBar.getMax());
        assertEquals(50, seekBar.getProgress());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
        assertEquals(1.0f, Settings.System.getFloat(activity.getContentResolver(), "screen_auto_brightness_adj", 0f), 0f);
    }
}
