/*
 * Enforces call restrictions from telephony broadcasts. It acts only when the build supports call
 * restriction, the user is authenticated, and AppWatcher reports either active blocking or a
 * blocked default dialer. Below Android 10, outgoing calls to numbers not on the allowed list are
 * cancelled. Ringing incoming calls are ended unless allowed, or unless an emergency call went out
 * in the last 30 minutes. Numbers are compared after normalizeNumber, and notifications use
 * blockingActive to pick device-lock or app-block wording.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Method;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;
import jp.co.obranix.consumer.ifilter.util.PermissionHelper;
import debug.DebugConfig;
import phone.AllowedNumbers;
import variant.BuildVariant;

public class CallReceiver extends BroadcastReceiver {
    // 先頭の +81 を国内表記の 0 に置き換える
    public static String normalizeNumber(String number) {
        // Example: "+8112345" becomes "012345". Null and numbers without the prefix are returned
        // unchanged.
        if (number != null && number.startsWith("+81")) {
            return "0" + number.substring(3);
        }
        return number;
    }

    // 着信終了する
    private boolean endIncomingCall(Context context) {
        // On P and later only TelecomManager.endCall is used, and it needs ANSWER_PHONE_CALLS.
        // Without that permission the method returns false and the reflection path is not tried.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (PermissionHelper.hasPermission(Manifest.permission.ANSWER_PHONE_CALLS)) {
                TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                telecomManager.endCall();
                if (DebugConfig.enabled) Log.d("CallReceiver", "incoming end call");
                return true;
            } else {
                if (DebugConfig.enabled) Log.d("CallReceiver", "permission error");
                return false;
            }
        }
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Class telephonyManagerClass;
        try {
            // Below P, getITelephony is reached by reflection on TelephonyManager's runtime class,
            // and endCall is then invoked on the ITelephony object. Any failure returns false, so
            // no notification is shown.
            telephonyManagerClass = Class.forName(telephonyManager.getClass().getName());
        } catch (ClassNotFoundException e) {
            Log.e("CallReceiver", "incoming error1", e);
            return false;
        }
        try {
            Method getTelephony = telephonyManagerClass.getDeclaredMethod("getITelephony", (Class<?>[]) null);
            getTelephony.setAccessible(true);
            Class<?> iTelephony = Class.forName("com.android.internal.telephony.ITelephony");
            Object telephony = iTelephony.cast(getTelephony.invoke(telephonyManager, (Object[]) null));

            Method method = iTelephony.getDeclaredMethod("endCall", (Class<?>[]) null);
            method.invoke(telephony, (Object[]) null);
            if (DebugConfig.enabled) Log.d("CallReceiver", "incoming end call");
            return true;
        } catch (Exception e) {
            //ClassNotFoundException
            //NoSuchMethodException
            //InvocationTargetException
            //IllegalAccessException
            Log.e("CallReceiver", "incoming error2", e);
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // android10以上のAction.NEW_OUTGOING_CALLは無視
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            return;
        }

        // 通話制限の対象か判定
        boolean blockingActive;
        // blockingActive is assigned inside the condition. That assignment is reached on every
        // path that passes this guard, and refreshBlockingActive runs only after the build and
        // authentication checks succeed.
        if (!(BuildVariant.isCallRestrictionBuild()
                && AppUtil.isAuthenticated()
                && ((blockingActive = AppWatcher.getInstance().refreshBlockingActive())
                || AppWatcher.getInstance().isDefaultDialerBlocked()))
        ) return;

        if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            String number = normalizeNumber(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
            // Emergency numbers are never cancelled. Their time is stored so incoming calls are
            // let through for the next 30 minutes.
            if (PhoneNumberUtils.isEmergencyNumber(number)) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putLong("emergency_call_time", System.currentTimeMillis())
                        .apply();
                if (DebugConfig.enabled) Log.d("CallReceiver", "emergency number");
            } else if (!new AllowedNumbers(context).list().contains(number)) {
                if (DebugConfig.enabled) Log.d("CallReceiver", "outgoing end call");
                // Clearing the result data of this ordered broadcast cancels the outgoing call.
                setResultData(null);
                if (blockingActive) {
                    NotificationHelper.showEndCallNotification(context.getText(R.string.device_lock), context.getText(R.string.device_lock_outgoing_call));
                } else {
                    NotificationHelper.showEndCallNotification(context.getText(R.string.block_activity_reason), context.getText(R.string.block_outgoing_call));
                }
            }

        } else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Only the ringing state is handled. Off-hook and idle changes are ignored.
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                String number = normalizeNumber(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
                // A missing number, such as a withheld caller id, is never blocked.
                if (number == null) {
                    return;
                }

                if (new AllowedNumbers(context).list().contains(number)) {
                    return;
                }

                // 直近の緊急通話から30分は着信を制限しない
                long lastEmergencyCallTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("emergency_call_time", 0);
                // 30 * 60 * 1000 = 1,800,000 ms. When no emergency time was ever stored the
                // default is 0, so the window has long passed.
                if (lastEmergencyCallTime + 30 * 60 * 1000 > System.currentTimeMillis()) return;

                // A notification is shown only if ending the call reported success.
                if (endIncomingCall(context)) {
                    if (blockingActive) {
                        NotificationHelper.showEndCallNotification(context.getText(R.string.device_lock), context.getText(R.string.device_lock_incoming_call));
                    } else {
                        NotificationHelper.showEndCallNotification(context.getText(R.string.block_activity_reason), context.getText(R.string.block_incoming_call));
                    }
                }
            }
        }
    }
}
