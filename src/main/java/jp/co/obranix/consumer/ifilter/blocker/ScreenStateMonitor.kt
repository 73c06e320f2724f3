/*
 * Watches whether this app may draw over other apps and turns that into a priority of 2 when
 * allowed and 1 otherwise. A watcher registered at construction reports each change through
 * StateReporter, against the state last stored under system_alert_state. checkTimeout is polled
 * with elapsed time and rechecks only when its 30 s countdown runs out. While permission is denied
 * it posts a notification that opens the overlay settings, and it cancels that notification once
 * permission returns.
 */
package jp.co.obranix.consumer.ifilter.blocker

import android.app.AppOpsManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.preference.PreferenceManager

import report.StateReporter

import jp.co.obranix.business.ifilter.gpr.R
import jp.co.obranix.consumer.ifilter.util.AppUtil
import jp.co.obranix.consumer.ifilter.util.NotificationHelper

internal class ScreenStateMonitor(context: Context ) : BaseBlocker(context) {

    private val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager

    /**
     * Starts as errored, so cached checks would read as denied; init refreshes it at once through
     * updateAlertState.
     */
    private var overlayMode = AppOpsManager.MODE_ERRORED
    /**
     * Starting at zero makes the first checkTimeout call do a full check.
     */
    private var countdownMillis = 0L
    /**
     * Lets the notification be cancelled once, on the first check after permission is granted.
     */
    private var notificationShown = false
    private var lastAlertState = 1

    init {
        appOpsManager.startWatchingMode(
            AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
            "jp.co.obranix.business.ifilter.gpr"
        ) { op, pkgName -> onOpModeChanged(this, op, pkgName) }
        // Loaded before updateAlertState runs, so the first report compares against the saved
        // state rather than the default of 1.
        lastAlertState = PreferenceManager.getDefaultSharedPreferences(context)
            .getInt("system_alert_state", 1)
        updateAlertState()
    }

    private fun updateAlertState() {
        // Reading priority re-queries app ops and refreshes overlayMode as a side effect.
        val alertState = priority
        StateReporter.report(
            context, alertState, lastAlertState,
            "app_disabled_1",
            "system_alert_state"
        )
        lastAlertState = alertState
    }

    override fun checkTimeout(timeout: Int) : Boolean {
        // With 1000 ms per call, a reset to 30000 gives 29 calls answered from the cached mode;
        // the 30th reaches 0 and triggers a fresh check.
        countdownMillis -= timeout
        if (countdownMillis > 0L)
        {
            return overlayMode == AppOpsManager.MODE_ALLOWED
        }
        countdownMillis = 30000L
        // Priority 1 means the overlay permission is missing, so the user is pointed at this
        // package's overlay settings and the check fails.
        if (priority == 1) {
            val settingIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(Uri.parse("package:jp.co.obranix.business.ifilter.gpr"))
            val pendingIntent = PendingIntent.getActivity(context, 0, settingIntent,
                PendingIntent.FLAG_IMMUTABLE)
            NotificationHelper.showImportantNotification(
                AppUtil.getStringWithAppName(R.string.system_alert_notify),
                context.getString(R.string.system_alert_notify_msg),
                pendingIntent)
            notificationShown = true
            return false
        }
        if (notificationShown) {
            notificationShown = false
            NotificationHelper.cancelImportantNotice()
        }
        return true
    }

    override fun getPriority() : Int {
        val lastOverlayMode = overlayMode
        overlayMode = appOpsManager.checkOpNoThrow(
            AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
            android.os.Process.myUid(), "jp.co.obranix.business.ifilter.gpr")
        // An ignored result keeps the previously known mode
        if (overlayMode == AppOpsManager.MODE_IGNORED) {
            overlayMode = lastOverlayMode
        }
        return if (overlayMode == AppOpsManager.MODE_ALLOWED) {
            2
        } else {
            1
        }
    }

    override fun getMessage(): String =
        context.getString(R.string.first_setting_system_alert)

    override fun prompt() {
        val intent = Intent(context, ForceSetSystemAlertActivity::class.java)
        // NEW_TASK lets the activity start from a context that need not be an activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    companion object {

        private fun onOpModeChanged(monitor: ScreenStateMonitor, op: String, pkgName: String) {
            if (pkgName != "jp.co.obranix.business.ifilter.gpr")
                return
            monitor.updateAlertState()
        }
    }
}
