/*
 * Base dialog preference with only an OK button, whose layout holds a seek bar and an optional
 * icon; subclasses find the bar with findSeekBar.
 */
package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import jp.co.obranix.business.ifilter.gpr.R;

public class SeekBarPreference extends DialogPreference {
    private Drawable iconDrawable;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.seekbar_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(null);
        // Moves any icon set by attributes from the dialog title into the layout's icon view; the
        // title gets none.
        iconDrawable = getDialogIcon();
        setDialogIcon(null);
    }

    protected static SeekBar findSeekBar(View view) {
        return (SeekBar) view.findViewById(R.id.seekbar);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        if (iconDrawable != null) {
            imageView.setImageDrawable(iconDrawable);
        } else {
            // Without an icon the image view is hidden, so it takes no space.
            imageView.setVisibility(View.GONE);
        }
    }
}
