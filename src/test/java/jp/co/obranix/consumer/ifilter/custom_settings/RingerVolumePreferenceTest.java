/*
 * Checks the sound pane's ring volume dialog in three steps. Its two sliders must write the music
 * and ring streams as soon as they move, and its saved state must survive a parcel round trip. The
 * positive button must then copy the ring volume to the notification stream. Notification policy
 * access is granted before the pane opens. The ring stream is preset to 2, so the later value 5 is
 * a visible change.
 */
package jp.co.obranix.consumer.ifilter.custom_settings;

import static jp.co.obranix.consumer.ifilter.custom_settings.tablet.MainPreferenceTest.click;
import static jp.co.obranix.consumer.ifilter.custom_settings.tablet.MainPreferenceTest.open;
import static jp.co.obranix.consumer.ifilter.custom_settings.tablet.MainPreferenceTest.pane;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.app.NotificationManager;
import android.preference.PreferenceFragment;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.custom_settings.tablet.PreferenceFragmentSound;

/** The sound pane's ring volume dialog sets the stream volumes it shows. */
@RunWith(RobolectricTestRunner.class)
public class RingerVolumePreferenceTest {
    /**
     * Simulates a user drag on the seek bar with the given id by calling its change listener
     * directly with fromUser true; Robolectric has no touch input for seek bars.
     */
    private static void drag(Dialog dialog, int id, int progress) {
        SeekBar seekBar = dialog.findViewById(id);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }

    @Test
    public void slidersSetVolumesAndOkCopiesRingToNotification() {
        Context app = RuntimeEnvironment.getApplication();
        // Granted first, because without this access the sound pane sends the user to the access
        // settings screen (see SettingsPanesTest).
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        PreferenceFragment pane = pane(open(PreferenceFragmentSound.class));
        click(pane, "volume");
        RingerVolumePreference pref = (RingerVolumePreference) pane.findPreference("volume");
        Dialog dialog = pref.getDialog();

        // media_volume_seekbar drives STREAM_MUSIC and seekbar drives STREAM_RING, as the next two
        // checks show; both take effect before any button is pressed.
        drag(dialog, R.id.media_volume_seekbar, 4);
        drag(dialog, R.id.seekbar, 5);
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_RING));

        // Writing the saved state to a Parcel and reading it back checks that its class can be
        // rebuilt from the parcel alone.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(pref.onSaveInstanceState(), 0);
        // Rewinds to the start; without this the read would begin after the written data.
        parcel.setDataPosition(0);
        // The test's class loader is passed so the preference's own state class can be found while
        // reading.
        Parcelable restored = parcel.readParcelable(getClass().getClassLoader());
        assertEquals(pref.onSaveInstanceState().getClass(), restored.getClass());

        // The positive button should copy ring volume 5 to STREAM_NOTIFICATION; the dialog is
        // dismissed and the main looper idled so posted work runs before the check.
        pref.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }
}
