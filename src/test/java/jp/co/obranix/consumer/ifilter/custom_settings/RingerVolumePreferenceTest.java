package jp.co.obranix.consumer.ifilter.custom_settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceActivity;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.obranix.business.ifilter.gpr.R;

/** The sound pane's ring volume dialog sets the stream volumes it shows. */
@RunWith(RobolectricTestRunner.class)
public class RingerVolumePreferenceTest {
    /** Framework host of the pane's preferences (MainPreference until it joins the build). */
    public static class Host extends PreferenceActivity {
    }

    private static void drag(Dialog dialog, int id, int progress) {
        SeekBar seekBar = dialog.findViewById(id);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }

    @Test
    public void slidersSetVolumesAndOkCopiesRingToNotification() {
        PreferenceActivity activity = Robolectric.setupActivity(Host.class);
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        activity.addPreferencesFromResource(R.xml.preference_sound);
        activity.getPreferenceScreen().onItemClick(null, null, 1, 0); // "volume", after its category
        RingerVolumePreference pref = (RingerVolumePreference) activity.findPreference("volume");
        Dialog dialog = pref.getDialog();

        drag(dialog, R.id.media_volume_seekbar, 4);
        drag(dialog, R.id.seekbar, 5);
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_RING));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(pref.onSaveInstanceState(), 0);
        parcel.setDataPosition(0);
        Parcelable restored = parcel.readParcelable(getClass().getClassLoader());
        assertEquals(pref.onSaveInstanceState().getClass(), restored.getClass());

        pref.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }
}
