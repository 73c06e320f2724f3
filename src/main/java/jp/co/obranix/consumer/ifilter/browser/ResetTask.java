/*
 * Clears browser privacy data and, depending on the mode, resets the tabs to one home-page tab,
 * optionally under an indeterminate progress dialog. The constructor turns the mode into two
 * flags: close tabs, or clear data only. onPreExecute sets the static flags behind isRunning and
 * isBackGroundInit, and clears data on the UI thread in the clear-only case. doInBackground posts
 * the tab work to the main looper, sleeps while a dialog exists, and onPostExecute clears the
 * running flag.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.util.ProgressTask;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

import app.device.AppState;
import app.device.FilterSettings;
import app.device.SettingsStore;

class ResetTask extends ProgressTask {

	public static final int MODE_AUTO_RESET = 0;
	public static final int MODE_AUTO_RESET_BY_CREATE = 1;
	public static final int MODE_FORCE_RESET = 2;
	public static final int MODE_PROGRESS_ONLY = 3;
	
	private static boolean mIsRunning = false;
	private static boolean mBackGroundInit = false;
	private BrowserActivity mBrowserActivity = null;
	private boolean mCloseTab = false;
	private boolean mClearDataOnly = false;

	protected ResetTask(BrowserActivity activity,int mode) {
		super(activity, activity.getString(R.string.browser_init),null,null);
		mBrowserActivity = activity;

		// Each mode sets at most one flag; MODE_PROGRESS_ONLY and unknown values leave both false,
		// so only the dialog and the sleep happen.
		switch(mode){
		case MODE_AUTO_RESET :
			// A setting of 1 escalates auto reset to closing tabs; any other value only clears
			// data.
			if(SettingsStore.filterStore.getInt(FilterSettings.autoInitializeHistoryEnable) == 1){
				mCloseTab = true;
			}else{
				mClearDataOnly = true;
			}
			break;
		case MODE_AUTO_RESET_BY_CREATE :
			mClearDataOnly = true;
			break;
		case MODE_FORCE_RESET :
			mCloseTab = true;
			break;
		}

	}

	public static boolean isBackGroundInit(){
		return mBackGroundInit;
	}

	public static boolean isRunning(){
		return mIsRunning;
	}

	@Override
	public void dismissDialog(){
		if (mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
	}

	@Override
	protected void onPreExecute(){
		// Stays true unless a dialog is really shown, so isBackGroundInit reports a reset with no
		// visible progress.
		mBackGroundInit = true;
		if(AppState.stoppedFlag){
			mDialog = new ProgressDialog(mContext);
			mDialog.setMessage(mMessage);
			mDialog.setIndeterminate(true);
			// Show is skipped for a finishing activity, but mDialog is still assigned, so
			// doInBackground still sleeps.
			if (!mBrowserActivity.isFinishing()){
				mDialog.show();
				mBackGroundInit = false;
			}
		}
		mIsRunning = true;
		
		if( mClearDataOnly ){
			BrowserSettings.getInstance(mContext).clearPrivacyData(mContext, true);
		}
		
	}

	@Override
	protected Boolean doInBackground(Integer... params) {
		if(mCloseTab){
			// Tab and menu work touches views, so it is posted to the main thread instead of
			// running on the worker.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if(mBrowserActivity.mActiveTabsPage != null){
						mBrowserActivity.removeActiveTabPage(true);
					}
					mBrowserActivity.closeMenusAndDialogs();
				}
			});
			
			// The 1000 ms delay makes this run after the first posted runnable.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					BrowserSettings.getInstance(mContext).clearPrivacyData(mContext, true);

					// With tabs A, B, C: focus A, close index 1 until only A is left, open a home
					// tab the code expects at index 1, focus it, then close A, leaving one fresh
					// tab.
					mBrowserActivity.switchToTab(0);
					while(mBrowserActivity.getTabControl().getTabCount() > 1){
						mBrowserActivity.closeTab(mBrowserActivity.getTabControl().getTab(1));
					}
					mBrowserActivity.openTabToHomePage();
					mBrowserActivity.switchToTab(1);
					mBrowserActivity.closeTab(mBrowserActivity.getTabControl().getTab(0));
				}
			}, 1000);
		}
		
		//ダイアログ表示中は少しスリープを入れる
		if(mDialog != null){
			AppUtil.sleepQuietly(2000);
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		super.onPostExecute(success);
		// Without a dialog there is no sleep, so this can run before the delayed tab reset.
		mIsRunning = false;
	}

}
