package jp.co.obranix.consumer.ifilter.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;

import call.CallCanceller;
import call.CallPlacer;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.blocker.CallReceiver;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;
import phone.AllowedNumbers;
import variant.BuildVariant;

/**
 * The app's call redirection service, which restricts outgoing calls from Android 10 on (CallReceiver
 * no longer sees them there): under the same conditions as CallReceiver, a number outside
 * AllowedNumbers is cancelled with the end-call notification; any other call is placed unchanged.
 * CallCanceller and CallPlacer answer through its cancelCall() and placeCallUnmodified(). The
 * system never redirects emergency calls.
 */
public class CallService extends CallRedirectionService {
    @Override
    public void onPlaceCall(Uri handle, PhoneAccountHandle initialPhoneAccount, boolean allowInteractiveResponse) {
        String number = CallReceiver.normalizeNumber(handle.getSchemeSpecificPart());
        boolean blockingActive = false;
        if (BuildVariant.isCallRestrictionBuild()
                && AppUtil.isAuthenticated()
                && ((blockingActive = AppWatcher.getInstance().refreshBlockingActive())
                || AppWatcher.getInstance().isDefaultDialerBlocked())
                && !new AllowedNumbers(this).list().contains(number)) {
            CallCanceller.cancel(this);
            if (blockingActive) {
                NotificationHelper.showEndCallNotification(getText(R.string.device_lock), getText(R.string.device_lock_outgoing_call));
            } else {
                NotificationHelper.showEndCallNotification(getText(R.string.block_activity_reason), getText(R.string.block_outgoing_call));
            }
        } else {
            CallPlacer.placeCall(this);
        }
    }

    public static final class Companion {
        private Companion() {}

        /** Enables the service component while licensed and disables it otherwise (ResidentService). */
        public static void setEnabled(Context context, boolean enabled) {
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, CallService.class),
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
}
