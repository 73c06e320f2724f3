/*
 * Drives the display pane's brightness dialog under Robolectric, once in manual and once in
 * automatic brightness mode. Each test writes the system settings first, then opens the pane and
 * its dialog through the MainPreferenceTest helpers. It reads the slider, then fires the slider's
 * change listener and checks what was written back. The settings must be in place before
 * openDialog, because the checks on the slider's max and progress run right after it opens.
 */
package jp.co.obranix.consumer.ifilter.custom_settings;

import static jp.co.obranix.consumer.ifilter.custom_settings.tablet.MainPreferenceTest.click;
import static jp.co.obranix.consumer.ifilter.custom_settings.tablet.MainPreferenceTest.open;
import static jp.co.obranix.consumer.ifilter.custom_settings.tablet.MainPreferenceTest.pane;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.custom_settings.tablet.PreferenceFragmentDisplay;

/** The display pane's brightness dialog shows and sets the system brightness. */
@RunWith(RobolectricTestRunner.class)
public class BrightnessPreferenceTest {
    /**
     * One resolver serves both tests; each test writes the brightness mode it needs rather than
     * relying on an earlier value.
     */
    private static final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** Opens the display pane of MainPreference and taps its brightness item. */
    private SeekBar openDialog() {
        PreferenceFragment pane = pane(open(PreferenceFragmentDisplay.class));
        click(pane, "brightness");
        // The dialog exists only after the click has shown it; the seek bar is looked up inside
        // that dialog's view tree.
        return ((BrightnessPreference) pane.findPreference("brightness")).getDialog().findViewById(R.id.seekbar);
    }

    @Test
    public void manualModeSetsScreenBrightness() {
        // Mode 0 is written explicitly, so this test runs in manual mode whatever the
        // environment's default is.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 128);
        SeekBar seekBar = openDialog();
        // The slider does not show the raw value: a stored brightness of 128 is expected at
        // position 98.
        assertEquals(98, seekBar.getProgress());
        // Robolectric does not simulate dragging, so the listener is called directly with fromUser
        // true, as a user drag would report it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 170, true);
        // Position 170 is expected to store brightness 200; the default 0 makes a missing write
        // fail the check.
        assertEquals(200, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0));
    }

    @Test
    public void autoModeIsReadFromTheBrightnessMode() {
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        SeekBar seekBar = openDialog();
        // In automatic mode the slider runs from 0 to 100 and is expected to start at 50.
        assertEquals(100, seekBar.getMax());
        assertEquals(50, seekBar.getProgress());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 100, true);
        // Moving to the top position 100 should write an adjustment of exactly 1.0; the delta of 0
        // allows no rounding.
        assertEquals(1.0f, Settings.System.getFloat(resolver, "screen_auto_brightness_adj", 0f), 0f);
    }
}
