package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * App copy of the framework's volume dialog preference (its hooks are hidden): the dialog's
 * R.id.seekbar sets the volume of one stream, a cancelled dialog puts the volume back.
 */
public class VolumePreference extends SeekBarPreference {
    private int streamType;
    private VolumeStreamHandler streamHandler;

    public VolumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        streamHandler = new VolumeStreamHandler(getContext(), findSeekBar(view), streamType);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!positiveResult && streamHandler != null) {
            streamHandler.revertVolume();
        }
        onActivityStop();
    }

    /** Stops the sample and lets go of the stream; called when the dialog or the screen ends. */
    public void onActivityStop() {
        if (streamHandler != null) {
            streamHandler.stop();
            streamHandler = null;
        }
    }

    /** A handler is about to play its sample: only one stream plays at a time. */
    protected void onHandlerActivated(VolumeStreamHandler handler) {
        if (streamHandler != null && handler != streamHandler) {
            streamHandler.stopSample();
        }
    }

    /** Volume of a stream as saved across recreation; -1 means not set. */
    public static class VolumeState {
        public int volume = -1;
        public int originalVolume = -1;
    }

    /**
     * Binds a seek bar to a stream volume: moving it sets the volume, releasing it plays the
     * stream's default sound. Inner class: a handler reports its sample to the preference.
     */
    public class VolumeStreamHandler implements SeekBar.OnSeekBarChangeListener {
        private final AudioManager audioManager;
        private final SeekBar seekBar;
        private final int streamType;
        private int originalVolume;
        private int lastProgress = -1;
        private Ringtone ringtone;

        public VolumeStreamHandler(Context context, SeekBar seekBar, int streamType) {
            this.seekBar = seekBar;
            this.streamType = streamType;
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            seekBar.setMax(audioManager.getStreamMaxVolume(streamType));
            originalVolume = audioManager.getStreamVolume(streamType);
            seekBar.setProgress(originalVolume);
            seekBar.setOnSeekBarChangeListener(this);
            Uri defaultUri = streamType == AudioManager.STREAM_RING ? Settings.System.DEFAULT_RINGTONE_URI
                    : streamType == AudioManager.STREAM_NOTIFICATION ? Settings.System.DEFAULT_NOTIFICATION_URI
                    : Settings.System.DEFAULT_ALARM_ALERT_URI;
            ringtone = RingtoneManager.getRingtone(context, defaultUri);
            if (ringtone != null) {
                ringtone.setStreamType(streamType);
            }
        }

        public SeekBar getSeekBar() {
            return seekBar;
        }

        public void stop() {
            stopSample();
            seekBar.setOnSeekBarChangeListener(null);
        }

        public void stopSample() {
            if (ringtone != null) {
                ringtone.stop();
            }
        }

        void revertVolume() {
            audioManager.setStreamVolume(streamType, originalVolume, 0);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
            if (fromTouch) {
                lastProgress = progress;
                audioManager.setStreamVolume(streamType, progress, 0);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (ringtone != null && !ringtone.isPlaying()) {
                onHandlerActivated(this);
                ringtone.play();
            }
        }

        public void saveState(VolumeState state) {
            if (lastProgress >= 0) {
                state.volume = lastProgress;
                state.originalVolume = originalVolume;
            }
        }

        public void restoreState(VolumeState state) {
            if (state.volume != -1) {
                originalVolume = state.originalVolume;
                lastProgress = state.volume;
                seekBar.setProgress(lastProgress);
                audioManager.setStreamVolume(streamType, lastProgress, 0);
            }
        }
    }
}
