/*
 * Shows a password prompt as a dialog. The nested builder carries the icon, title, message and
 * keep-option flag to onCreateDialog through the fragment's argument bundle, so they survive
 * recreation of the fragment. onCreateDialog inflates the layout and wires a checkbox that
 * switches the password field between masked and visible text. When requested, it also wires a
 * second checkbox whose inverse becomes keepPassword. OK hands keepPassword and the typed text to
 * the host activity's startUnblockDialog, while cancelling the dialog or pressing Cancel finishes
 * the host activity.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.obranix.business.ifilter.gpr.R;

public class PasswordDialogFragment extends DialogFragment {

	/**
	 * パスワード入力ダイアログの引数を組み立てるビルダー
	 */
	public static class PasswordDialogBuilder {

		/**
		 * -1 means no icon: build stores the value unchanged, and onCreateDialog calls setIcon
		 * only when the value differs from -1.
		 */
		int icon = -1;

		/**
		 * Same -1 convention as icon, checked separately, so both an icon and an icon attribute
		 * may be applied.
		 */
		int iconAttribute = -1;

		/**
		 * A null title makes onCreateDialog fall back to the temporary_unblock_title string.
		 */
		String title;

		/**
		 * A null message leaves the layout's text view untouched.
		 */
		String message;

		/**
		 * When false, the keep checkbox is left as the layout defines it and keepPassword is
		 * forced to true.
		 */
		boolean showKeepOption;

		/**
		 * Copies each field into a fresh Bundle under the keys onCreateDialog reads. Setter calls
		 * made after build reassign only the builder's fields, so they do not change a fragment
		 * already built.
		 */
		public PasswordDialogFragment build() {

			Bundle arguments = new Bundle();

			arguments.putInt("icon", icon);
			arguments.putInt("icon_attr", iconAttribute);
			arguments.putString("title", title);
			arguments.putString("message", message);
			arguments.putBoolean("show_keep_option",showKeepOption);

			PasswordDialogFragment fragment = new PasswordDialogFragment();

			fragment.setArguments(arguments);

			return fragment;
		}

		public PasswordDialogBuilder setIcon(int icon) {
			this.icon = icon;
			return this;
		}

		public PasswordDialogBuilder setIconAttribute(int iconAttribute) {
			this.iconAttribute=iconAttribute;
			return this;
		}

		public PasswordDialogBuilder setMessage(String message) {
			this.message=message;
			return this;
		}

		public PasswordDialogBuilder setShowKeepOption(boolean showKeepOption) {
			this.showKeepOption=showKeepOption;
			return this;
		}

		public PasswordDialogBuilder setTitle(String title) {
			this.title=title;
			return this;
		}
	}

	/**
	 * Whether the entered password should be kept. It is assigned in onCreateDialog or by the
	 * keep-option listener and read when OK is pressed, and it is false until one of them runs.
	 */
	private boolean keepPassword;

	/**
	 * Changing the input type can move the cursor, so the selection is saved first and restored
	 * afterwards. For example, a cursor at 4 in a 6-character password stays at 4 after toggling.
	 */
	private void setPasswordVisible(EditText password, boolean visible) {

		int selStart = password.getSelectionStart();
		int selEnd = password.getSelectionEnd();

		if (visible) {
			password.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			password.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		password.setSelection(selStart, selEnd);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Cancelling the dialog, for example with the back key, ends the host activity the same
		// way the Cancel button does.
		getActivity().finish();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final View view;

		int icon = getArguments().getInt("icon");

		int iconAttr = getArguments().getInt("icon_attr");

		String title = getArguments().getString("title");
		String message = getArguments().getString("message");

		boolean showKeepOption = getArguments().getBoolean("show_keep_option");

		// Layout
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflated with a null parent because the AlertDialog supplies the container through
		// setView below.
		view = inflater.inflate(R.layout.password_dialog, null);

		if ( message != null ) {
			TextView messageview = view.findViewById(R.id.text);
			messageview.setText(message);
		}

		// パスワードの表示/非表示の制御
		{

			CheckBox visiblePassword = view
					.findViewById(R.id.visible_password);
			EditText password = view.findViewById(R.id.password);

			// Applies the checkbox's starting state right away so the field matches it before the
			// user touches anything.
			setPasswordVisible(password, visiblePassword.isChecked());
			visiblePassword.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(
						CompoundButton buttonView, boolean isChecked) {
					EditText password = view.findViewById(R.id.password);
					setPasswordVisible(password, isChecked);
				}
			});

		}

		// オプション表示時はチェック状態の逆を保持フラグとする
		if (showKeepOption) {
			// The box starts checked, which the listener would map to keepPassword false.
			// setChecked(true) runs before the listener is attached, so keepPassword keeps its
			// prior value until the user toggles the box.
			CheckBox temporaryOption = view.findViewById(R.id.password_option);
			temporaryOption.setVisibility(View.VISIBLE);
			temporaryOption.setEnabled(true);
			temporaryOption.setChecked(true);
			temporaryOption
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Checked means do not keep; for example, unchecking the box sets
							// keepPassword to true.
							keepPassword = !isChecked;
						}
					});
		} else {
			keepPassword = true;
		}

		// A null title falls back to the temporary_unblock_title resource.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(title == null ? getString(R.string.temporary_unblock_title)
					: title);

		// -1 is the builder's default for "not given", so each icon setting is applied only when
		// it was set explicitly.
		if (icon!=-1) builder.setIcon(icon);

		if (iconAttr!=-1) builder.setIconAttribute(iconAttr);


		builder.setPositiveButton(android.R.string.ok,
				new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The text is read at click time. The cast requires the host to be a
						// TemporaryUnblockActivity, and any other host throws ClassCastException.
						EditText password = view.findViewById(R.id.password);
						String passwordStr = password.getText().toString();

						((TemporaryUnblockActivity)getActivity()).startUnblockDialog(keepPassword,passwordStr);
					}
				});

		builder.setNegativeButton(android.R.string.cancel,
				new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				});

		// AlertDialog places the custom view under the title and dismisses itself after either
		// button's listener runs.
		builder.setView(view);
		return builder.create();
	}

}
