/*
 * Holds the inflated password dialog view and reads or writes its text fields by view id.
 */
package jp.co.obranix.consumer.ifilter.clientauth;

import android.view.View;
import android.widget.TextView;

import jp.co.obranix.business.ifilter.gpr.R;

/**
 * setRootView must run before getFieldText or showError, which look up views in rootView with no
 * null check.
 */
class PasswordForm {
    private View rootView;

    PasswordForm() {
        super();
        this.rootView = null;
    }

    String getFieldText(int id) {
        TextView textView = (TextView) this.rootView.findViewById(id);
        return textView.getText().toString();
    }

    View getRootView() {
        return rootView;
    }

    void setFieldText(int id, String text) {
        // Null text and ids absent from the layout are ignored.
        if (text != null) {
            TextView textView = (TextView) this.rootView.findViewById(id);
            if (textView != null) {
                textView.setText(text);
            }
        }
    }

    void setRootView(View view) {
        this.rootView = view;
    }

    void showError(int stringId) {
        TextView errorView = (TextView) this.rootView.findViewById(R.id.error);
        errorView.setText(stringId);
        errorView.setVisibility(View.VISIBLE);
    }
}
