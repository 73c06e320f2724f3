/*
 * Shows a confirmation alert and reports the user's choice to the hosting activity as a request
 * code plus one of the RESULT_ constants. Callers configure a Builder, whose build method packs
 * every setting into the fragment's argument Bundle, so onCreateDialog can rebuild the same alert
 * whenever the fragment is recreated. onAttach requires the activity to implement
 * ConfirmDialogListener. The cancel handler and both button handlers then cast getActivity() to
 * that interface and pass back the request code read from the arguments.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import app.device.AppState;

public class ConfirmDialog extends DialogFragment {
	private static final String REQUEST_CODE = "requestCode";
	private static final String DIALOG_ICON = "icon";
	private static final String DIALOG_ICON_ATTR = "iconAttr";
	private static final String DIALOG_TITLE = "title";
	private static final String DIALOG_MESSAGE = "message";
	private static final String DIALOG_POSITIVE = "positive";
	private static final String DIALOG_NEGATIVE = "negative";
	
	public static final int RESULT_CANCEL = 0;
	public static final int RESULT_NEUTRAL = 1;
	public static final int RESULT_NEGATIVE = 2;
	public static final int RESULT_POSITIVE = 3;
	
	public interface ConfirmDialogListener {
		void onConfirmDialogResult(int requestCode, int result);
	}
	
	public static class Builder {
		/**
		 * -1 is the "no icon" marker. onCreateDialog skips setIcon or setIconAttribute for that
		 * value, so each stays unapplied unless its setter is called.
		 */
		int mIcon = -1;
		int mIconAttr = -1;
		String mTitle;
		String mMessage;
		/**
		 * Button labels default to the platform OK and Cancel strings, read through
		 * AppState.appContext when the Builder is constructed.
		 */
		String mPositive = AppState.appContext.getString(android.R.string.ok);
		String mNegative = AppState.appContext.getString(android.R.string.cancel);
		boolean mCancelable = true;
		
		public ConfirmDialog build(int requestCode) {
			final Bundle args = new Bundle();
			args.putInt(REQUEST_CODE, requestCode);
			args.putInt(DIALOG_ICON, mIcon);
			args.putInt(DIALOG_ICON_ATTR, mIconAttr);
			args.putString(DIALOG_TITLE, mTitle);
			args.putString(DIALOG_MESSAGE, mMessage);
			args.putString(DIALOG_POSITIVE, mPositive);
			args.putString(DIALOG_NEGATIVE, mNegative);

			final ConfirmDialog dialog = new ConfirmDialog();
			// Cancelable is set on the fragment and is not stored in the arguments. When it is
			// false, a back press or an outside touch does not dismiss the dialog, so onCancel
			// does not report RESULT_CANCEL.
			dialog.setCancelable(mCancelable);
			dialog.setArguments(args);			
			return dialog;
		}
		
		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}
		
		public Builder setIcon(int icon) {
			mIcon = icon;
			return this;
		}
		
		public Builder setIconAttribute(int icon) {
			mIconAttr = icon;
			return this;
		}
		
		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}
		
		/**
		 * Passing null here or to setPositive removes that button, because onCreateDialog adds
		 * each button only when its label is non-null.
		 */
		public Builder setNegative(String negative) {
			mNegative = negative;
			return this;
		}
		
		public Builder setPositive(String positive) {
			mPositive = positive;
			return this;
		}
		
		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This check ensures the unchecked casts in onCancel and in the click handlers succeed. A
		// host without the interface fails as soon as the fragment attaches.
		if (!(getActivity() instanceof ConfirmDialogListener)) {
			throw new ClassCastException("called from activity not implemented ConfirmDialogListener.");
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
        final ConfirmDialogListener listener = (ConfirmDialogListener)getActivity();
        // This runs when the dialog is dismissed by a back press or an outside touch rather than
        // by a button. For example, requestCode 7 yields onConfirmDialogResult(7, RESULT_CANCEL).
        listener.onConfirmDialogResult(getArguments().getInt(REQUEST_CODE), RESULT_CANCEL);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int icon = getArguments().getInt(DIALOG_ICON);
		final int iconAttr = getArguments().getInt(DIALOG_ICON_ATTR);
		final String title = getArguments().getString(DIALOG_TITLE);
		final String message = getArguments().getString(DIALOG_MESSAGE);
		final String positive = getArguments().getString(DIALOG_POSITIVE);
		final String negative = getArguments().getString(DIALOG_NEGATIVE);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		if (icon != -1) {
			builder.setIcon(icon);
		}
		if (iconAttr != -1) {
			builder.setIconAttribute(iconAttr);
		}
		
		if (positive != null) {
			builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
			        final ConfirmDialogListener listener = (ConfirmDialogListener)getActivity();
			        // The request code is read from the arguments at click time, so it matches the
			        // value given to Builder.build.
			        listener.onConfirmDialogResult(getArguments().getInt(REQUEST_CODE), RESULT_POSITIVE);
				}
			});
		}
		
		if (negative != null) {
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
			        final ConfirmDialogListener listener = (ConfirmDialogListener)getActivity();
			        listener.onConfirmDialogResult(getArguments().getInt(REQUEST_CODE), RESULT_NEGATIVE);
				}
			});
		}

		return builder.create();
	}
}
