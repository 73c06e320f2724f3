/*
 * Adds a "use current" button beside the homepage edit field that fills the field with the value
 * last passed to setHomepage.
 */
package jp.co.obranix.consumer.ifilter.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import jp.co.obranix.business.ifilter.gpr.R;

public class HomepagePreference
    extends WrapEditTextPreference
{
    /**
     * Read when the button is clicked, so a setHomepage call made after binding still takes
     * effect; it remains null until set.
     */
    private String homepage;

    public HomepagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 設定値をデフォルト値として設定する 機能の実装
     *
     * @param editText EditText
     */
    @Override
    public void onBindEditText(final EditText editText) {

        super.onBindEditText(editText);

        // The button is added to the edit text's own parent, after it, and the parent is centered
        // horizontally if it is a LinearLayout.
        ViewGroup buttonBarParent = (ViewGroup) editText.getParent();
        Button useCurrentButton = new Button(getContext());
        useCurrentButton.setText(R.string.pref_use_current);

        useCurrentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setText(homepage);
            }
        });

        if (buttonBarParent instanceof LinearLayout) {
            ((LinearLayout) buttonBarParent).setGravity(Gravity.CENTER_HORIZONTAL);
        }
        buttonBarParent.addView(useCurrentButton, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editText.selectAll();
    }

    public void setHomepage(String _homepage) {
        homepage = _homepage;
    }
}
