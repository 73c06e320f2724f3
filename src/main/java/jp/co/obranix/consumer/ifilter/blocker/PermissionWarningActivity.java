/*
 * Warns about an app's permissions using intent extras: its id, display name, a permission bit
 * mask and a list of activity names. The mask decides which warning rows appear and whether the
 * uninstall button shows. Confirm either records agreement with AppWatcher or hands it a pending
 * BlockDecider, and uninstall starts the system uninstaller with a decider for the installer
 * screens. Back calls stopResident instead of closing.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

public class PermissionWarningActivity extends Activity implements View.OnClickListener {
	private LinearLayout container;
	private LayoutInflater inflater;
	private Button confirmButton, uninstallButton;
	private CheckBox agreedCheckbox;
	private String appId;
	private String[] blackActivities;

	private void addWarningItem(int iconId, String title, String detailText) {
		View v = inflater.inflate(R.layout.permission_warning_item, null);
		((ImageView)v.findViewById(R.id.icon)).setImageResource(iconId);
		((TextView)v.findViewById(R.id.title)).setText(title);
		((TextView)v.findViewById(R.id.body)).setText(detailText);
		container.addView(v);
	}

	/**
	 * Shifts the mask right by offset so that bit i lines up with items[i]. For example, pmask
	 * 0x300 with offset 8 gives 0x3, which picks the first two entries. Each picked entry gets a
	 * bullet before it and a space after it, and an empty result means no bit was set.
	 */
	private String buildPermissionText(long pmask, int offset, int textId) {
		long itemFlag = pmask >>> offset;
		CharSequence[] items = getResources().getTextArray(textId);
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < items.length; i++ ) {
			long flag = 1L << i;
			if( 0L < (flag & itemFlag) ) {
				sb.append("\u25cf");
				sb.append(items[i]);
				sb.append(' ');
			}
		}
		return sb.toString();
	}

	private String getInAppBillingText(long pmask) {
		if( (pmask & 0x1) == 0x1 )
			return getString(R.string.permission_warning_inapp_billing_string);
		else
			return "";
	}

	private void addWarnings(long pmask) {
		// Bit 0x10 hides the uninstall button, and bit 0x1 adds the in-app billing row.
		if( (pmask & 0x10) == 0x10 ) {
			uninstallButton.setVisibility(View.GONE);
		}

		// The call/SMS, data-change and privacy groups read their bits from positions 8, 13 and 23
		// upward, and a row is added only when its text is non-empty.
		String strUseCallSms = buildPermissionText(pmask, 8, R.array.permission_warning_use_call_sms_strings);
		if( 0 < strUseCallSms.length() )
			addWarningItem(R.drawable.ic_permission_warning_use_call_sms, getString(R.string.permission_warning_use_call_sms), strUseCallSms);

		String strChangeData = buildPermissionText(pmask, 13, R.array.permission_warning_change_data_strings);
		if( 0 < strChangeData.length() )
			addWarningItem(R.drawable.ic_permission_warning_change_data, getString(R.string.permission_warning_change_data), strChangeData);

		String strPrivacyInfo = buildPermissionText(pmask, 23, R.array.permission_warning_privacy_info_strings);
		if( 0 < strPrivacyInfo.length() )
			addWarningItem(R.drawable.ic_permission_warning_privacy_info, getString(R.string.permission_warning_privacy_info), strPrivacyInfo);

		String strBilling = getInAppBillingText(pmask);
		if( 0 < strBilling.length() )
			addWarningItem(R.drawable.ic_permission_warning_inapp_billing, getString(R.string.permission_warning_inapp_billing), strBilling);
	}

	private void showExplanation(String appName) {
		String explanation = getResources().getString(R.string.permission_warning_explain, appName);
		((TextView)findViewById(R.id.warning_detail)).setText(explanation);
	}

	public void onClick(View v) {
		AppWatcher watcher = AppWatcher.getInstance();
		if( v == confirmButton ) {
			// A checked box records agreement for this app. Otherwise the app goes into a pending
			// BlockDecider, together with the blackActivities read from the intent.
			if( agreedCheckbox.isChecked() ) {
				watcher.setAgreement(appId, true);
			}
			else {
				BlockDecider decider = new BlockDecider(new String[]{ appId }, null, blackActivities, null, null);
				decider.allowAll();
				watcher.setPendingBlock(decider);
			}
			finish();
		}
		else if( v == uninstallButton ) {
			Uri uri = Uri.parse("package:" + appId);
			Intent intent = new Intent(Intent.ACTION_DELETE, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// The two system uninstaller activities are passed in the decider's second slot, and
			// the decider goes to AppWatcher as pending before this screen finishes.
			BlockDecider decider = new BlockDecider(null, new String[] {
					"com.android.packageinstaller.UninstallerActivity",
					"com.android.packageinstaller.UninstallAppProgress"
			}, null, null, null);
			decider.allowAll();
			watcher.setPendingBlock(decider);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.permission_warning);
		inflater = LayoutInflater.from(this);
		container = findViewById(R.id.container);

		confirmButton = findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(this);

		uninstallButton = findViewById(R.id.uninstall_button);
		uninstallButton.setOnClickListener(this);

		agreedCheckbox = findViewById(R.id.agreed_checkbox);

		// The extras must be non-null, so a launch without extras throws here.
		Bundle extras = getIntent().getExtras();
		appId = extras.getString("appId");
		showExplanation(extras.getString("name"));
		// This runs after uninstallButton is assigned, because bit 0x10 hides it.
		addWarnings(extras.getLong("flag"));
		// This is null when the extra is absent, and it is only read when confirm is pressed with
		// the box unchecked.
		blackActivities = extras.getStringArray("blackActivity");

		if(AppUtil.isJcomLinkageType()){
			((ImageView)findViewById(R.id.productlogo)).setImageResource(R.drawable.productlogo_jcom);
			((LinearLayout)findViewById(R.id.productheader)).setGravity(Gravity.CENTER);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the screen does not close and no choice is recorded.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			AppWatcher.getInstance().stopResident();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
