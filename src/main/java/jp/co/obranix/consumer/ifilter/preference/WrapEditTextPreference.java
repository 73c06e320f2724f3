/*
 * A base edit-text preference that registers itself as its own bind listener. In the Standard
 * edition, it attaches a drag listener to the editor; on Android 7.0 and later this listener
 * cancels drag-and-drop when AppUtil.isAuthorizedAndEnabled is true. Subclasses override
 * onBindEditText and call super, so this setup still runs.
 */
package jp.co.obranix.consumer.ifilter.preference;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

import jp.co.obranix.consumer.ifilter.util.AppUtil;

import variant.BuildVariant;

public class WrapEditTextPreference
    extends EditTextPreference
    implements View.OnDragListener, EditTextPreference.OnBindEditTextListener
{
    WrapEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Registers itself so that onBindEditText runs each time the dialog's EditText is bound.
        setOnBindEditTextListener(this);
    }

    /**
     * ドラッグに関するリスナーを登録する
     *
     * @param editText EditText
     */
    @Override
    public void onBindEditText(final EditText editText) {
        if (!BuildVariant.isStandardEdition()) {
            return;
        }

        editText.setOnDragListener(this);
    }

    /**
     * ドラッグイベントに対するアクション
     */
    @Override
    public boolean onDrag(View view, DragEvent dragevent) {
        if (!BuildVariant.isStandardEdition()) {
            return false;
        }

        // cancelDragAndDrop exists only from API 24, which this check guards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (AppUtil.isAuthorizedAndEnabled()) {
                // for (API level 24 and higher)
                view.cancelDragAndDrop();
            }
        }
        // Returning false leaves the event unconsumed in every case.
        return false;
    }
}
