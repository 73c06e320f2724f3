/*
 * Presents device sound settings as preferences and writes the user's changes straight to
 * Settings.System and RingtoneManager. onCreatePreferences inflates preference_sound and looks up
 * each preference by key. On Android M it removes vibrate-when-ringing, and on devices without a
 * vibrator it removes haptic feedback. It then registers this controller as listener and calls
 * updateEnabledStates to load the current values. Checkbox clicks are routed by key in
 * onPreferenceClick to the matching setter, and ringtone choices go through onPreferenceChange.
 */
package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.provider.Settings;

import jp.co.obranix.business.ifilter.gpr.R;

public class SoundSettingsPreferences extends BasePreferenceController {
    /**
     * Set in onCreatePreferences; updateEnabledStates reads the ringer mode from it, so it must
     * not run earlier.
     */
    private AudioManager audioManager;

    RingerVolumePreference volumePreference;
    DefaultRingtonePreference ringtonePreference;
    DefaultRingtonePreference notificationPreference;
    CheckBoxPreference dtmfPreference;
    CheckBoxPreference audibleSelectionPreference;
    CheckBoxPreference hapticFeedbackPreference;
    CheckBoxPreference vibrateWhenRingingPreference;
    
    public SoundSettingsPreferences(PreferenceFragment fragment) {
        super(fragment);
    }

    /**
     * Each reader takes an integer from Settings.System with default 0 when the key is absent, and
     * treats any nonzero value as on.
     */
    private boolean isSoundEffectsEnabled() {
        return Settings.System.getInt(host.getContentResolver(),
                Settings.System.SOUND_EFFECTS_ENABLED, 0) != 0;
    }

    private boolean isDtmfToneEnabled() {
        return Settings.System.getInt(host.getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 0) != 0;
    }

    private boolean isHapticFeedbackEnabled() {
        return Settings.System.getInt(host.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;
    }

    private boolean isVibrateWhenRinging() {
        return Settings.System.getInt(host.getContentResolver(),
                Settings.System.VIBRATE_WHEN_RINGING, 0) != 0;
    }
    
    /**
     * Each setter stores 1 or 0; writing Settings.System requires the app to hold the
     * write-settings grant.
     */
    private void setSoundEffectsEnabled(boolean checked) {
        Settings.System.putInt(host.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, checked ? 1 : 0);
    }
    
    private void setDtmfToneEnabled(boolean checked) {
        Settings.System.putInt(host.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, checked ? 1 : 0);
    }
    
    private void setHapticFeedbackEnabled(boolean checked) {
        Settings.System.putInt(host.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, checked ? 1 : 0);
    }

    private void setVibrateWhenRinging(boolean checked) {
        Settings.System.putInt(host.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, checked ? 1 : 0);
    }

    /**
     * Any ringer mode other than normal (silent or vibrate) greys out both ringtone pickers; for
     * example RINGER_MODE_VIBRATE gives disable = true. The checkboxes are also re-synced with the
     * stored system values, with null checks only on the two optional preferences.
     */
    private void updateEnabledStates() {
        boolean disable = audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;

        ringtonePreference.setEnabled(!disable);
        notificationPreference.setEnabled(!disable);
        if (vibrateWhenRingingPreference != null) {
            vibrateWhenRingingPreference.setChecked(isVibrateWhenRinging());
        }

        dtmfPreference.setChecked(isDtmfToneEnabled());
        audibleSelectionPreference.setChecked(isSoundEffectsEnabled());
        if (hapticFeedbackPreference != null) {
            hapticFeedbackPreference.setChecked(isHapticFeedbackEnabled());
        }
    }
    
    @Override
    public void onCreatePreferences(Bundle savedInstanceState) {
        host.addPreferencesFromResource(R.xml.preference_sound);
        
        audioManager = (AudioManager)host.getSystemService(Context.AUDIO_SERVICE);
        
        // Looked up before the M check because removing it from its category needs the reference.
        vibrateWhenRingingPreference = (CheckBoxPreference)host.findPreference("vibrate_when_ringing");

        volumePreference = (RingerVolumePreference)host.findPreference("volume");
        ringtonePreference = (DefaultRingtonePreference)host.findPreference("ringtone");
        notificationPreference = (DefaultRingtonePreference)host.findPreference("notification");

        dtmfPreference = (CheckBoxPreference)host.findPreference("dtmf");
        audibleSelectionPreference = (CheckBoxPreference)host.findPreference("audible_selection");
        hapticFeedbackPreference = (CheckBoxPreference)host.findPreference("haptic_feedback");

        // Only API 23 exactly takes this branch; the field still holds the removed preference, so
        // updateEnabledStates keeps setting it.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            final PreferenceCategory category = (PreferenceCategory)host.findPreference("category_general");
            category.removePreference(vibrateWhenRingingPreference);
        } else {
            vibrateWhenRingingPreference.setOnPreferenceClickListener(this);
        }
        volumePreference.setOnPreferenceClickListener(this);
        ringtonePreference.setOnPreferenceChangeListener(this);
        notificationPreference.setOnPreferenceChangeListener(this);
        dtmfPreference.setOnPreferenceClickListener(this);
        audibleSelectionPreference.setOnPreferenceClickListener(this);

        // The haptic checkbox is wired only when a vibrator exists; otherwise it is removed from
        // category_feedback, though the field still references it.
        final Vibrator vibrator = (Vibrator)host.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            hapticFeedbackPreference.setOnPreferenceClickListener(this);            
        }
        else {
            // If not available, remove from the set of settings preferences
            final PreferenceGroup categoryFeedback = (PreferenceGroup)host.findPreference("category_feedback");
            categoryFeedback.removePreference(hapticFeedbackPreference);        
        }

        // Runs last because it dereferences every looked-up preference and audioManager.
        updateEnabledStates();
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // These keys must match the ones looked up in onCreatePreferences.
        final String KEY_RINGTONE = "ringtone";
        final String KEY_NOTIFICATION_RINGTONE = "notification";
        
        if (KEY_RINGTONE.equals(preference.getKey())) {
            // newValue is cast to String and parsed as the URI that becomes the device's default
            // ringtone; the notification branch does the same for TYPE_NOTIFICATION.
            Uri ringtoneUri = Uri.parse((String)newValue);
            RingtoneManager.setActualDefaultRingtoneUri(host.getContext(),
                    RingtoneManager.TYPE_RINGTONE, ringtoneUri);
        } else if (KEY_NOTIFICATION_RINGTONE.equals(preference.getKey())) {
            Uri ringtoneUri = Uri.parse((String)newValue);
            RingtoneManager.setActualDefaultRingtoneUri(host.getContext(),
                    RingtoneManager.TYPE_NOTIFICATION, ringtoneUri);
        }

        // Returning false stops the framework from persisting the value in the app's own
        // preferences, so the device default is the only record.
        return false;
    }
    
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // CheckBoxPreference flips its checked state before calling this listener, so isChecked()
        // is already the value the user just chose.
        String key = preference.getKey();

        if ("vibrate_when_ringing".equals(key)) {
            setVibrateWhenRinging(((CheckBoxPreference)preference).isChecked());
        } else if ("dtmf".equals(key)) {
            setDtmfToneEnabled(((CheckBoxPreference)preference).isChecked());
        } else if ("audible_selection".equals(key)) {
            setSoundEffectsEnabled(((CheckBoxPreference)preference).isChecked());
        } else if ("haptic_feedback".equals(key)) {
            setHapticFeedbackEnabled(((CheckBoxPreference)preference).isChecked());
        }
        return false;
    }
}
