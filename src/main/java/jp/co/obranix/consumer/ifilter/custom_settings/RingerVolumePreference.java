/*
 * Drives a ringer volume dialog with five extra seek bars, each bound to an audio stream through a
 * VolumeStreamHandler. Handlers are created when the dialog view binds, and their samples are
 * stopped and the handlers released when the dialog closes or the activity stops. A system setting
 * decides whether the notification row is hidden and whether closing the dialog copies ring volume
 * onto notifications. Per-bar volumes are saved in a SavedState unless the preference is
 * persistent.
 */
package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.Context;
import android.media.AudioManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.obranix.business.ifilter.gpr.R;

public class RingerVolumePreference extends VolumePreference {
    /**
     * Index i here and in STREAM_TYPES describe one row, and index 0 must stay the notification
     * bar because setNotificationRowVisible reads volumeHandlers[0].
     */
    private static final int[] SEEKBAR_IDS = {R.id.notification_volume_seekbar,
            R.id.media_volume_seekbar,
            R.id.alarm_volume_seekbar,
            R.id.system_volume_seekbar,
            R.id.voice_volume_seekbar};
    private final static int[] STREAM_TYPES = {AudioManager.STREAM_NOTIFICATION,
            AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_ALARM,
            AudioManager.STREAM_SYSTEM,
            AudioManager.STREAM_VOICE_CALL};

    private CheckBox sameVolumeCheck;
    private TextView notificationTitle;
    /**
     * One slot per seek bar, null until onBindDialogView fills it and again after releaseHandlers,
     * hence the null checks below.
     */
    private VolumeStreamHandler[] volumeHandlers;

    public RingerVolumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStreamType(AudioManager.STREAM_RING);
        setDialogLayoutResource(R.layout.preference_dialog_ringervolume);
        volumeHandlers = new VolumeStreamHandler[SEEKBAR_IDS.length];
    }

    /**
     * Clearing each slot lets a later bind start fresh, and a second call does nothing because
     * cleared slots are skipped.
     */
    private void releaseHandlers() {
        for (int i = 0; i < SEEKBAR_IDS.length; i++) {
            VolumeStreamHandler handler = volumeHandlers[i];
            if (handler != null) {
                handler.stop();
                volumeHandlers[i] = null;
            }
        }
    }

    /**
     * Copies the ring stream's level onto the notification stream with no flags, so ring at 5
     * makes notification 5; in silent mode nothing changes.
     */
    private void syncNotificationVolume() {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return;
        }

        if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, am.getStreamVolume(AudioManager.STREAM_RING), 0);
        }
    }

    /**
     * Needs notificationTitle set, which only onBindDialogView does, so this must run after
     * binding.
     */
    private void setNotificationRowVisible(boolean visible) {
        VolumeStreamHandler handler = volumeHandlers[0];
        if (handler != null) {
            View row = handler.getSeekBar();
            row.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        notificationTitle.setVisibility(visible ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Only stops any playing sample, and unlike releaseHandlers it leaves the handlers in place.
     */
    private void resetVolumeHandlers() {
        for (int i = 0; i < SEEKBAR_IDS.length; i++) {
            VolumeStreamHandler handler = volumeHandlers[i];
            if (handler != null) {
                handler.stopSample();
            }
        }
    }

    @Override
    protected void onHandlerActivated(VolumeStreamHandler handler) {
        // Once one row activates, every other row's sample is stopped so only one preview plays.
        super.onHandlerActivated(handler);

        for (VolumeStreamHandler other : volumeHandlers) {
            if (other != null && other != handler) {
                other.stopSample();
            }
        }
    }

    @Override
    public void onActivityStop() {
        super.onActivityStop();
        // Samples are stopped before the handlers are dropped.
        resetVolumeHandlers();
        releaseHandlers();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // A new handler is built per bar on every bind, with bar i tied to STREAM_TYPES[i].
        for (int i = 0; i < SEEKBAR_IDS.length; i++) {
            SeekBar seekBar = (SeekBar) view.findViewById(SEEKBAR_IDS[i]);
            volumeHandlers[i] = new VolumeStreamHandler(getContext(), seekBar, STREAM_TYPES[i]);
        }

        notificationTitle = (TextView) view.findViewById(R.id.notification_volume_title);

        sameVolumeCheck = (CheckBox) view.findViewById(R.id.same_notification_volume);
        // The setting defaults to 1 when absent, so the box starts checked and the notification
        // row hidden.
        sameVolumeCheck.setChecked(Settings.System.getInt(
                getContext().getContentResolver(),
                "notifications_use_ring_volume", 1) == 1);
        setNotificationRowVisible(!sameVolumeCheck.isChecked());

        // 通知音量の同期チェックボックスは変更不可にする
        sameVolumeCheck.setEnabled(false);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // positiveResult is not consulted, so the copy also happens when the dialog is cancelled.
        if (sameVolumeCheck.isChecked()) {
            syncNotificationVolume();
        }

        resetVolumeHandlers();
        releaseHandlers();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any state that is not this class's SavedState goes straight to the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());

        // Handlers exist only while the dialog is bound, so a restore before binding leaves the
        // volumes untouched.
        VolumeState[] volumeStates = myState.getVolumeStates(SEEKBAR_IDS.length);
        for (int i = 0; i < SEEKBAR_IDS.length; i++) {
            VolumeStreamHandler handler = volumeHandlers[i];
            if (handler != null) {
                handler.restoreState(volumeStates[i]);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Samples are stopped before any state is captured.
        resetVolumeHandlers();

        Parcelable superState = super.onSaveInstanceState();
        if (isPersistent()) {
            // No need to save instance state to parent class since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);

        // This builds five empty VolumeState objects, and a null handler leaves its entry at
        // defaults, which is still written to the parcel.
        VolumeState[] volumeStates = myState.getVolumeStates(SEEKBAR_IDS.length);
        for (int i = 0; i < SEEKBAR_IDS.length; i++) {
            VolumeStreamHandler handler = volumeHandlers[i];
            if (handler != null) {
                handler.saveState(volumeStates[i]);
            }
        }

        return myState;
    }

    private static class SavedState extends BaseSavedState {
        VolumeState[] volumeStates;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel source) {
            super(source);
            // Reads volume then originalVolume for each bar, the same order writeToParcel uses.
            for (VolumeState volumeState : getVolumeStates(SEEKBAR_IDS.length)) {
                volumeState.volume = source.readInt();
                volumeState.originalVolume = source.readInt();
            }
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        VolumeState[] getVolumeStates(int seekBarCount) {
            // Rebuilds the array when missing or sized for another bar count, and reuses one of
            // the right size.
            if (volumeStates == null || volumeStates.length != seekBarCount) {
                volumeStates = new VolumeState[seekBarCount];

                for (int i = 0; i < seekBarCount; i++) {
                    volumeStates[i] = new VolumeState();
                }
            }

            return volumeStates;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            // Writes two ints per bar, ten in all, so the parcel reader must expect exactly
            // SEEKBAR_IDS.length entries.
            for (int i = 0; i < SEEKBAR_IDS.length; i++) {
                dest.writeInt(volumeStates[i].volume);
                dest.writeInt(volumeStates[i].originalVolume);
            }
        }
    }
}
