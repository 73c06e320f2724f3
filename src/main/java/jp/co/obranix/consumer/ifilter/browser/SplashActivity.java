/*
 * Start screen that forwards its launch intent to BrowserActivity. Below Android 12 (S) it shows a
 * splash layout and forwards after 200 ms. On S and later, a pre-draw listener starts the forward
 * on the first frame and blocks drawing until forwarding is done. splashHandler initializes device
 * settings, sets the AppState flags, starts the browser and finishes. Debug or test builds in safe
 * mode stop the resident watcher and exit.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;

import app.device.AppState;
import app.device.DeviceSettings;
import variant.BuildVariant;

public class SplashActivity extends Activity {
	private Activity mActivity;
	/**
	 * The pre-draw listener keeps cancelling frames until this is true.
	 */
	private boolean mHandlerProcessComplete = false;

	private void startBrowserActivity(Intent intent){
		// splashHandler sets testMode, so later launches in the same process with a non-null
		// intent forward at once; a null intent falls through to the delayed path.
		if( AppState.testMode ){
			if (intent != null) {
				intent.setClass(this, BrowserActivity.class);
				startActivity(intent);
				mHandlerProcessComplete = true;
				finish();
				return;
			}
		}
		
		//SDK31以上はsetContentViewしない
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			setContentView(R.layout.splash);
		}
        // After 200 ms splashHandler runs on this thread's looper.
        new Handler().postDelayed(new splashHandler(), 200);
        return;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the window uses it.
		if(DeviceSettings.isNpDevice()){
			setTheme(R.style.BlockThemeDD);
		}
		super.onCreate(savedInstanceState);

		mActivity = this;
		Intent intent = getIntent();

		if((BuildVariant.isDebugBuild() || BuildVariant.isTestBuild()) && getPackageManager().isSafeMode()){
			AppWatcher.getInstance().stopResident();
			finish();
			return;
		}
		
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        	startBrowserActivity(intent);
        }
        else {
    		final View root = findViewById(android.R.id.content);
            final ViewTreeObserver observer = root.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                boolean firstCall = true;

                @Override
                public boolean onPreDraw() {
                    // onPreDraw fires every frame, and firstCall limits the forward to one call.
                    if(firstCall) {
                        firstCall = false;
                    	startBrowserActivity(intent);
                    }

                	if(mHandlerProcessComplete) {
                		root.getViewTreeObserver().removeOnPreDrawListener(this);
                		return true;
                	}
                    // False cancels this frame, so nothing is drawn until forwarding completes.
                    return false;
                }
            });
        }
    }
    
	@Override
	protected void onNewIntent(Intent intent) {
		// An instance that is already running forwards new intents directly, without running
		// splashHandler's setup.
		intent.setClass(this, BrowserActivity.class);
		startActivity(intent);
	}

	class splashHandler implements Runnable {
		public void run() {
			Intent intent = getIntent();
			intent.setClass(mActivity, BrowserActivity.class);
				
			// Setting testMode here lets later startBrowserActivity calls skip the delay.
			DeviceSettings.initialize();
			AppState.enabledFlag = true;
			AppState.testMode = true;
			mHandlerProcessComplete = true;
			
		    startActivity(intent);
			finish();
			
			return;
		}
	}
}
