/*
 * Runs a license check from a broadcast. onReceive works on a new thread and, for authenticated
 * devices, either checks directly or first initializes billing. The billing callbacks send any
 * pending purchase info and then run the check through finishBillingAndCheck. checkAuth runs Auth
 * and reschedules the job: on success, a random time in the hour after next midnight; on
 * communication failure, retries after a minute, then an hour; on a license error, nothing. The
 * flags checkRunning, failureCount and scheduled are static and shared by every instance.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Random;

import app.device.AppState;
import jp.co.obranix.consumer.ifilter.service.NWJobService;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.vending.BillingController;
import update.UpdateChecker;
import variant.BuildVariant;

public class AuthChecker extends BroadcastReceiver implements BillingController.Listener {
    private static boolean checkRunning;
    private static int failureCount;
    private static boolean scheduled;
    private Context context;

    /**
     * These static accessors let the anonymous Runnable reach the private context and checkAuth.
     */
    static Context getContext(AuthChecker authChecker) {
        return authChecker.context;
    }

    static void runCheck(AuthChecker authChecker, Context context) {
        authChecker.checkAuth(context);
    }

    static void setCheckRunning(boolean running) {
        checkRunning = running;
    }

    private void checkAuth(Context context) {
        Auth auth = new Auth(context);
        auth.authenticate(null);
        int status = auth.getStatus();
        // Only -1 counts as a communication error; -2 to -4 from a failed parse land in the
        // license error branch and stop rescheduling.
        if (status != -1) {
            failureCount = 0;
            if (status == 2) {
                Log.d("AuthChecker", "success");
                scheduleCheck(nextCheckDelay());
                if (BuildVariant.isUpdateNotifyEnabled()) {
                    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("update_notification", true)) {
                        UpdateChecker.getInstance().checkUpdate(ServerClock.getCurrentTime(), false);
                    }
                }
            } else {
                Log.d("AuthChecker", "license err");
                // Clearing the flag lets a later scheduleCheck(-1) schedule the job again.
                scheduled = false;
            }
        } else {
            // The first and second consecutive failures retry after 60 seconds. The third resets
            // the counter and waits an hour.
            int count = failureCount + 1;
            failureCount = count;
            if (3 > count) {
                Log.d("AuthChecker", "communication error, failed:" + failureCount);
                scheduleCheck(60000L);
                return;
            }
            Log.d("AuthChecker", "communication error");
            failureCount = 0;
            scheduleCheck(3600000L);
        }
    }

    private void finishBillingAndCheck() {
        // Billing is disposed and its listener cleared before the check runs on a new thread;
        // checkRunning is cleared only after the check finishes.
        BillingController.billingClientDispose();
        BillingController.setListener(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AuthChecker.runCheck(AuthChecker.this, AuthChecker.getContext(AuthChecker.this));
                AuthChecker.setCheckRunning(false);
            }
        }).start();
    }

    public static boolean isCheckRunning() {
        return checkRunning;
    }

    /**
     * Calendar fields 11-14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so the target is the
     * next midnight of AppUtil.getJapanCalendar plus 0 to 59 minutes. At 22:00 in that calendar
     * the delay is 2 hours plus the random part.
     */
    private static long nextCheckDelay() {
        long currentTimeMillis = System.currentTimeMillis();
        Calendar japanCalendar = AppUtil.getJapanCalendar(currentTimeMillis);
        japanCalendar.set(11, 0);
        japanCalendar.set(12, 0);
        japanCalendar.set(13, 0);
        japanCalendar.set(14, 0);
        long timeInMillis = (japanCalendar.getTimeInMillis() + 86400000) + new Random().nextInt(3600000);
        long delay = timeInMillis - currentTimeMillis;
        Log.d("AuthChecker", "next time:" + delay);
        return timeInMillis - currentTimeMillis;
    }

    /**
     * A delay of -1 means "schedule only if nothing is pending". It is ignored while scheduled is
     * set and becomes nextCheckDelay once lastSyncTime is positive; anything below 5000 ms is
     * raised to 5000. Job 4 is cancelled first so only one stays pending.
     */
    public static synchronized void scheduleCheck(long delay) {
        synchronized (AuthChecker.class) {
            if (delay != -1 || !scheduled) {
                if (delay == -1 && AppState.lastSyncTime > 0) {
                    delay = nextCheckDelay();
                }
                if (delay < 5000) {
                    delay = 5000;
                }
                NWJobService.cancelJob(AppState.appContext, 4);
                NWJobService.scheduleJob(AppState.appContext, 4, delay);
                scheduled = true;
            }
        }
    }

    @Override
    public void onBillingClientInitFinished(boolean success) {
        // Waits 3 seconds before checking for purchases. When purchase info exists it is sent, and
        // the check runs later from onSendPurchasedFinished.
        AppUtil.sleepQuietly(3000L);
        if (success && BillingController.hasPurchasedInfo()) {
            BillingController.sendPurchasedInfoWithAuth(null);
            return;
        }
        finishBillingAndCheck();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        this.context = context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Unauthenticated devices do nothing. Sub-device builds without update
                // notification go through billing and set checkRunning; other builds that are
                // neither sub-device nor admin also do nothing.
                if (AppUtil.isAuthenticated()) {
                    if (BuildVariant.isSubDevice()) {
                        if (BuildVariant.isUpdateNotifyEnabled()) {
                            AuthChecker.this.checkAuth(context);
                            return;
                        }
                        AuthChecker.setCheckRunning(true);
                        BillingController.init(AuthChecker.this);
                        return;
                    }
                    if (BuildVariant.isAdminBuild()) {
                        AuthChecker.this.checkAuth(context);
                    }
                }
            }
        }).start();
    }

    @Override
    public void onSendPurchasedFinished(boolean success) {
        if (success) {
            AppUtil.sleepQuietly(3000L);
        }
        finishBillingAndCheck();
    }
}
