/*
 * Dialog preference with no added behaviour; the settings fragment shows it through
 * PreferenceInfoDialog.
 */
package jp.co.obranix.consumer.ifilter.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class YesNoPreference extends DialogPreference {
    public YesNoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
