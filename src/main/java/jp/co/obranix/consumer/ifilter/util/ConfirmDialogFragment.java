/*
 * Shows a confirmation AlertDialog whose content travels in the fragment's arguments bundle, so it
 * can be rebuilt after recreation. ConfirmDialogBuilder writes that bundle in build(requestCode),
 * and onCreateDialog reads it back. onAttach resolves the callback from the target fragment, or
 * else from the activity. Each outcome reports the request code, a result and the extras bundle: 3
 * for positive, 2 for negative, 0 for cancel.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.fragment.app.DialogFragment;

import app.device.AppState;

public class ConfirmDialogFragment extends DialogFragment {
    /**
     * Set in onAttach; an attach that finds no callback throws, so it is non-null whenever the
     * dialog can be shown.
     */
    private ConfirmDialogCallback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A target fragment takes precedence over the hosting activity.
        Object parent = getTargetFragment();
        if (parent == null) {
            parent = getActivity();
        }
        if (parent != null && (parent instanceof ConfirmDialogCallback)) {
            this.callback = (ConfirmDialogCallback) parent;
            return;
        }
        throw new ClassCastException("called from activity or fragment not implemented Callback.");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Called on back press or an outside touch when cancelable. Button clicks dismiss the
        // dialog rather than cancel it, so each outcome reports once.
        final Bundle args = getArguments().getBundle("args");
        this.callback.onConfirmDialogResult(getArguments().getInt("requestCode"), 0, args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // -1 is the builder's "not set" sentinel for icon, iconAttr and style.
        int icon = getArguments().getInt("icon");
        int iconAttribute = getArguments().getInt("iconAttr");
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String positive = getArguments().getString("positive");
        String negative = getArguments().getString("negative");
        int style = getArguments().getInt("style");
        final Bundle args = getArguments().getBundle("args");

        Context context;
        // A style wraps the activity in a ContextThemeWrapper so the dialog uses that theme.
        if (style != -1) {
            context = new ContextThemeWrapper(getActivity(), style);
        }
        else {
            context = getActivity();
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        if (icon != -1) {
            builder.setIcon(icon);
        }
        if (iconAttribute != -1) {
            builder.setIconAttribute(iconAttribute);
        }
        // A null text omits the button. The builder defaults to the platform OK/Cancel text, so
        // both buttons show unless the text is set to null.
        if (positive != null) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The request code is read from the arguments at click time, not captured when
                    // the dialog is built.
                    callback.onConfirmDialogResult(getArguments().getInt("requestCode"), 3, args);
                }
            });
        }
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onConfirmDialogResult(getArguments().getInt("requestCode"), 2, args);
                }
            });
        }

        return builder.create();
    }

    public static class ConfirmDialogBuilder {
        boolean cancelable;
        /**
         * Stored under "args" and handed back unchanged in every callback. It is null when not
         * set, and then callbacks receive null.
         */
        Bundle extras;
        int icon;
        int iconAttr;
        String message;
        String negativeText;
        String positiveText;
        int style;
        String title;

        /**
         * AppState.appContext must be initialized before a builder is created, because the default
         * button texts are read from it.
         */
        public ConfirmDialogBuilder() {
            this.icon = -1;
            this.iconAttr = -1;
            this.cancelable = true;
            this.style = -1;
            this.positiveText = AppState.appContext.getString(android.R.string.ok);
            this.negativeText = AppState.appContext.getString(android.R.string.cancel);
        }

        /**
         * For example, new ConfirmDialogBuilder().setTitle("X").build(5) stores requestCode 5,
         * icon -1, iconAttr -1, style -1, title "X" and the default OK/Cancel texts. Cancelability
         * goes to the fragment itself, not into the bundle.
         */
        public ConfirmDialogFragment build(int requestCode) {
            Bundle args = new Bundle();
            args.putInt("requestCode", requestCode);
            args.putInt("icon", this.icon);
            args.putInt("iconAttr", this.iconAttr);
            args.putString("title", this.title);
            args.putString("message", this.message);
            args.putString("positive", this.positiveText);
            args.putString("negative", this.negativeText);
            args.putInt("style", this.style);
            args.putBundle("args", this.extras);
            ConfirmDialogFragment f = new ConfirmDialogFragment();
            f.setCancelable(cancelable);
            f.setArguments(args);
            return f;
        }

        public ConfirmDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public ConfirmDialogBuilder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public ConfirmDialogBuilder setIconAttr(int iconAttr) {
            this.iconAttr = iconAttr;
            return this;
        }

        public ConfirmDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ConfirmDialogBuilder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public ConfirmDialogBuilder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public ConfirmDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }
    }

    /**
     * result is 3 for the positive button, 2 for the negative button and 0 for a cancel.
     */
    public interface ConfirmDialogCallback {
        void onConfirmDialogResult(int requestCode, int result, Bundle args);
    }
}
