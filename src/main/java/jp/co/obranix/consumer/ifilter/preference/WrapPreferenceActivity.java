/*
 * Base activity for the preference screens that applies edition-specific rules in its lifecycle
 * hooks. The Standard edition clears the clipboard when that is disabled, handles entering and
 * leaving multi-window, updates the secure window flag, and notifies ResetEvent of stops and user
 * interaction. It also pairs AppState.acquireRef in onStart with releaseRef in onStop. The Np
 * edition stops the resident watcher when the activity finishes, unless setSuppressLock(true) was
 * called first.
 */
package jp.co.obranix.consumer.ifilter.preference;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.browser.ResetEvent;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

import app.device.AppState;
import app.device.DeviceSettings;

import variant.BuildVariant;

public class WrapPreferenceActivity
   extends AppCompatActivity
{
    /**
     * Set true before finishing to keep the resident watcher running.
     */
    boolean suppressLock = false;

    @Override
    protected void onPause() {
        super.onPause();

        if (BuildVariant.isStandardEdition()) {
            if (AppUtil.isClipboardDisabled()) {
                AppUtil.clearClipboard(this);
            }

            AppUtil.handleMultiWindowEntered(this);
        } else if (BuildVariant.isNpEdition()) {
            // isFinishing excludes pauses from backgrounding or recreation, so the watcher stops
            // only when the screen really closes.
            if (DeviceSettings.isNpDevice() &&
                isFinishing() &&
                !suppressLock)
            {
                AppWatcher watcher = AppWatcher.getInstance();
                watcher.stopResident();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!BuildVariant.isStandardEdition()) {
            return;
        }

        if (AppUtil.isClipboardDisabled()) {
            AppUtil.clearClipboard(this);
        }

        AppUtil.handleMultiWindowExited(this);
        AppUtil.updateSecureWindowFlag(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!BuildVariant.isStandardEdition()) {
            return;
        }

        // Paired with releaseRef in onStop behind the same edition check, so the reference count
        // stays balanced.
        AppState.acquireRef();

        AppUtil.clearClipboardForMode3(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (!BuildVariant.isStandardEdition()) {
            return;
        }

        AppState.releaseRef();

        AppUtil.clearClipboardForMode2(this);
        ResetEvent.notifyActivityStopped();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        if (!BuildVariant.isStandardEdition()) {
            return;
        }

        ResetEvent.notifyUserInteraction();
    }

    void setSuppressLock(boolean suppress) {
        suppressLock = suppress;
    }
}
