/*
 * Dialog preference whose seek bar changes the system screen brightness live as it moves. In
 * automatic mode it edits the auto-brightness adjustment; otherwise it sets the absolute
 * brightness and also stores it in shared preferences under brightness.
 */
package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import jp.co.obranix.business.ifilter.gpr.R;

public class BrightnessPreference extends SeekBarPreference implements SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private boolean autoBrightness;

    public BrightnessPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_dialog_brightness);
        setNegativeButtonText(null);
    }

    private void saveBrightness(int progress) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("brightness", progress);
        editor.apply();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        seekBar = findSeekBar(view);

        autoBrightness = false;
        // The mode is read each time the dialog opens; a missing setting counts as 0, which is
        // manual mode.
        if (Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0)
                == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            autoBrightness = true;
        }

        if (autoBrightness) {
            seekBar.setMax(100);
            float brightness = 0.0f;
            try {
                // A missing setting leaves the adjustment at 0.0.
                brightness = Settings.System.getFloat(getContext().getContentResolver(), "screen_auto_brightness_adj");
            } catch (Settings.SettingNotFoundException e) {
            }
            // Maps the adjustment range -1..1 to 0..100, e.g. 0.0 -> 50 and -1.0 -> 0.
            seekBar.setProgress((int) ((brightness + 1.0f) * 100.0f / 2.0f));
        } else {
            // The manual bar covers 0..225 and is offset by 30, so it spans brightness 30..255; a
            // stored 130 shows as 100, and a missing value shows as 225.
            seekBar.setMax(225);
            int brightness = 255;
            try {
                brightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
            }
            seekBar.setProgress(brightness - 30);
        }
        // Set after the initial setProgress, so opening the dialog writes no settings.
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        if (autoBrightness) {
            // Inverse of the opening map: progress 75 writes 0.5 and progress 0 writes -1.0.
            Settings.System.putFloat(getContext().getContentResolver(), "screen_auto_brightness_adj", (progress / 50.0f) - 1.0f);
        } else {
            Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress + 30);
            // Only manual values are saved to preferences, in the range 30..255.
            saveBrightness(progress + 30);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
