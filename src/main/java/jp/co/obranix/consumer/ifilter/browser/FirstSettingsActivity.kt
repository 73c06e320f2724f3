/*
 * Guides the user through a set of required device settings and moves on to the browser once none
 * is outstanding. onResume reads each setting's state, enables a button for each one still needed
 * and counts them. When the count is zero it records setup as done, opens BrowserActivity and
 * later starts the resident service. Each button either opens a dedicated screen or asks
 * AppWatcher to refresh a monitor. While the activity is paused, a FirstSettingsThread polls the
 * same states and starts this activity again when any of them changes, which brings the user back
 * after changing a setting elsewhere; onResume and onDestroy interrupt that thread.
 */
package jp.co.obranix.consumer.ifilter.browser

import android.app.Activity
import android.app.AlarmManager
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import jp.co.obranix.business.ifilter.gpr.R
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher
import jp.co.obranix.consumer.ifilter.blocker.ForceAddDeviceAdminActivity
import jp.co.obranix.consumer.ifilter.blocker.ForceExactAlarmActivity
import jp.co.obranix.consumer.ifilter.service.ResidentService
import jp.co.obranix.consumer.ifilter.util.AppUtil
import jp.co.obranix.consumer.ifilter.util.PermissionHelper

class FirstSettingsActivity : Activity(), View.OnClickListener {
    /**
     * Polling thread started in onPause; it is non-null only between a pause and the next resume
     * or destroy.
     */
    private var _checkThread: Thread? = null
    /**
     * Holds the delayed launch and the service start posted by onResume, so
     * removeCallbacksAndMessages(null) clears both of them.
     */
    private val _handler = Handler()

    // Polls the setting states and reopens this screen as soon as one of them changes
    internal class FirstSettingsThread(context: Context) : Thread() {
        private val _context: Context
        // Each _prev_ flag is true when its setting is not outstanding. That means no missing
        // permission, a monitor state other than 1, or an exact-alarm answer of true or null.
        private var _prev_permission: Boolean
        private var _prev_bg_dlg: Boolean
        private var _prev_app_dlg: Boolean
        private var _prev_device_admin: Boolean
        private var _prev_accessibility: Boolean
        private var _prev_exact_alarm: Boolean

        override fun run() {
            try {
                while (true) {
                    // Polls every 500 ms. An interrupt() from the activity surfaces here as
                    // InterruptedException and ends the loop.
                    sleep(500)
                    val next_permission = PermissionHelper.getMissingPermissions(false) == null
                    val next_bg_dlg =
                        AppWatcher.getInstance().powerMonitorState() != 1
                    val next_app_dlg =
                        AppWatcher.getInstance().screenMonitorState() != 1
                    val next_device_admin =
                        AppWatcher.getInstance().settingsMonitorState() != 1
                    val next_accessibility =
                        AppWatcher.getInstance().bgMonitorState() != 1
                    val next_exact_alarm = canScheduleExactAlarms(_context) != false
                    // A change in either direction relaunches the activity once and stops polling.
                    // Example: the permission is missing at pause, so _prev_permission is false;
                    // the user grants it, next_permission becomes true, and the screen is started
                    // again.
                    if (next_permission != _prev_permission ||
                        next_bg_dlg != _prev_bg_dlg ||
                        next_app_dlg != _prev_app_dlg ||
                        next_device_admin != _prev_device_admin ||
                        next_accessibility != _prev_accessibility ||
                        next_exact_alarm != _prev_exact_alarm
                    ) {
                        // The context comes from onPause and is the activity itself, so the intent
                        // needs no new-task flag.
                        val intent = Intent(_context, FirstSettingsActivity::class.java)
                        _context.startActivity(intent)
                        break
                    }
                    if (!_prev_permission) _prev_permission = next_permission
                    if (!_prev_bg_dlg) _prev_bg_dlg = next_bg_dlg
                    if (!_prev_app_dlg) _prev_app_dlg = next_app_dlg
                    if (!_prev_device_admin) _prev_device_admin = next_device_admin
                    if (!_prev_accessibility) _prev_accessibility = next_accessibility
                    if (!_prev_exact_alarm) _prev_exact_alarm = next_exact_alarm
                    // When every setting is satisfied and none changed, nothing is left to watch,
                    // so the thread ends without relaunching. If all were satisfied at pause, it
                    // stops after the first 500 ms.
                    if (next_permission && next_bg_dlg && next_app_dlg && next_device_admin && next_accessibility && next_exact_alarm) {
                        break
                    }
                }
            } catch (ex: InterruptedException) {
                // スレッドを停止
            }
        }

        // The snapshot is taken on the thread that builds the object, before start(), so the first
        // poll compares against the state at pause time.
        init {
            _prev_permission = PermissionHelper.getMissingPermissions(false) == null
            _prev_bg_dlg =
                AppWatcher.getInstance().powerMonitorState() != 1
            _prev_app_dlg =
                AppWatcher.getInstance().screenMonitorState() != 1
            _prev_device_admin =
                AppWatcher.getInstance().settingsMonitorState() != 1
            _prev_accessibility =
                AppWatcher.getInstance().bgMonitorState() != 1
            // A null answer, where the exact-alarm check does not apply, counts as satisfied
            // through != false.
            _prev_exact_alarm = canScheduleExactAlarms(context) != false
            _context = context
        }
    }

    /**
     * Three buttons open dedicated screens and three call AppWatcher refresh methods. The outcome
     * is picked up by onResume or by the polling thread.
     */
    override fun onClick(view: View?) {
        if (view == null) return

        when (view.id) {
            R.id.btn_permission -> {
                val intent = Intent(this, ForceSetPermissionActivity::class.java)
                startActivity(intent)
            }

            R.id.btn_background_setting -> {
                AppWatcher.getInstance().refreshPowerMonitor()
            }

            R.id.btn_appwatch_setting -> {
                AppWatcher.getInstance().refreshScreenMonitor()
            }

            R.id.btn_device_admin -> {
                val intent = Intent(this, ForceAddDeviceAdminActivity::class.java)
                startActivity(intent)
            }

            R.id.btn_accessibility -> {
                AppWatcher.getInstance().refreshBgMonitor()
            }

            R.id.btn_exact_alarm -> {
                // The exact-alarm screen opens only on API 31 and up. canScheduleExactAlarms
                // returns false only on API 34+, so onResume enables this button only there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val intent = Intent(this, ForceExactAlarmActivity::class.java)
                    startActivity(intent)
                }
            }

            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.first_setting_activity)
        val textDescription: TextView = findViewById(R.id.text_description)
        // Uses FROM_HTML_MODE_LEGACY on N and later, and the one-argument form on older releases.
        textDescription.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(
                AppUtil.getStringWithAppName(R.string.first_setting),
                Html.FROM_HTML_MODE_LEGACY
            )
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(AppUtil.getStringWithAppName(R.string.first_setting))
        }

        val btnPermission: Button = findViewById(R.id.btn_permission)
        btnPermission.setOnClickListener(this)

        val btnBackgroundSetting: Button = findViewById(R.id.btn_background_setting)
        // Three button labels come from AppWatcher's monitor names; the other buttons keep their
        // layout text.
        btnBackgroundSetting.text = AppWatcher.getInstance().powerMonitorName()
        btnBackgroundSetting.setOnClickListener(this)

        val btnAppwatchSetting: Button = findViewById(R.id.btn_appwatch_setting)
        btnAppwatchSetting.text = AppWatcher.getInstance().screenMonitorName()
        btnAppwatchSetting.setOnClickListener(this)

        val btnDeviceAdmin: Button = findViewById(R.id.btn_device_admin)
        btnDeviceAdmin.setOnClickListener(this)

        val btnAccessibility: Button = findViewById(R.id.btn_accessibility)
        btnAccessibility.text = AppWatcher.getInstance().bgMonitorName()
        btnAccessibility.setOnClickListener(this)

        val btnExactAlarm: Button = findViewById(R.id.btn_exact_alarm)
        btnExactAlarm.setOnClickListener(this)
    }

    /**
     * A fresh polling thread starts on each pause, so the screen can return itself while the user
     * is in another app.
     */
    override fun onPause() {
        val checkThread = FirstSettingsThread(this)
        _checkThread = checkThread
        checkThread.start()
        super.onPause()
    }

    // A screen closed while the user is away has no watcher left to bring it back.
    override fun onDestroy() {
        _checkThread?.interrupt()
        _checkThread = null
        super.onDestroy()
    }

    /**
     * Stops the watcher first, so coming back to this screen does not trigger another relaunch.
     */
    override fun onResume() {
        super.onResume()
        if (_checkThread != null) {
            _checkThread!!.interrupt()
            _checkThread = null
        }

        // Counts outstanding settings; each check below adds one when it enables its button.
        var is_required = 0
        val btnPermission: Button = findViewById(R.id.btn_permission)
        if (PermissionHelper.getMissingPermissions(false) != null) {
            btnPermission.isEnabled = true
            is_required++
        } else {
            btnPermission.isEnabled = false
        }

        val btnBackgroundSetting: Button = findViewById(R.id.btn_background_setting)
        val power_monitor_state = AppWatcher.getInstance().powerMonitorState()
        // Mapping used for all four monitors: 2 shows a disabled button as already done, 1 shows
        // an enabled button and counts as required, and any other value hides the button.
        when (power_monitor_state) {
            2 -> {
                btnBackgroundSetting.isEnabled = false
                btnBackgroundSetting.visibility = View.VISIBLE
            }
            1 -> {
                btnBackgroundSetting.isEnabled = true
                btnBackgroundSetting.visibility = View.VISIBLE
                is_required++
            }
            else -> {
                btnBackgroundSetting.isEnabled = false
                btnBackgroundSetting.visibility = View.GONE
            }
        }

        val btnAppwatchSetting: Button = findViewById(R.id.btn_appwatch_setting)
        val screen_monitor_state = AppWatcher.getInstance().screenMonitorState()
        when (screen_monitor_state) {
            2 -> {
                btnAppwatchSetting.isEnabled = false
                btnAppwatchSetting.visibility = View.VISIBLE
            }
            1 -> {
                btnAppwatchSetting.isEnabled = true
                btnAppwatchSetting.visibility = View.VISIBLE
                is_required++
            }
            else -> {
                btnAppwatchSetting.isEnabled = false
                btnAppwatchSetting.visibility = View.GONE
            }
        }

        val btnDeviceAdmin: Button = findViewById(R.id.btn_device_admin)
        val settings_monitor_state = AppWatcher.getInstance().settingsMonitorState()
        when (settings_monitor_state) {
            2 -> {
                btnDeviceAdmin.isEnabled = false
                btnDeviceAdmin.visibility = View.VISIBLE
            }
            1 -> {
                btnDeviceAdmin.isEnabled = true
                btnDeviceAdmin.visibility = View.VISIBLE
                is_required++
            }
            else -> {
                btnDeviceAdmin.isEnabled = false
                btnDeviceAdmin.visibility = View.GONE
            }
        }

        val btnAccessibility: Button = findViewById(R.id.btn_accessibility)
        val bg_monitor_state = AppWatcher.getInstance().bgMonitorState()
        when (bg_monitor_state) {
            2 -> {
                btnAccessibility.isEnabled = false
                btnAccessibility.visibility = View.VISIBLE
            }
            1 -> {
                btnAccessibility.isEnabled = true
                btnAccessibility.visibility = View.VISIBLE
                is_required++
            }
            else -> {
                btnAccessibility.isEnabled = false
                btnAccessibility.visibility = View.GONE
            }
        }

        val btnExactAlarm: Button = findViewById(R.id.btn_exact_alarm)
        // Null hides the button as not applicable, true shows it disabled, and false enables it
        // and counts it.
        val ret = canScheduleExactAlarms(btnExactAlarm.context)
        if (ret == true) {
            btnExactAlarm.isEnabled = false
            btnExactAlarm.visibility = View.VISIBLE
        } else if (ret == false) {
            btnExactAlarm.isEnabled = true
            btnExactAlarm.visibility = View.VISIBLE
            is_required++
        } else {
            btnExactAlarm.isEnabled = false
            btnExactAlarm.visibility = View.GONE
        }

        // The handler is bound to the main looper, where the activity is built. The flag is saved
        // before BrowserActivity opens, so a later launch skips this screen. The resident service
        // starts 2 s after that. A second resume drops what an earlier one posted.
        if (is_required <= 0) {
            _handler.removeCallbacksAndMessages(null)
            _handler.postDelayed({
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("done_first_settings", true).apply()
                val intent = Intent(this, BrowserActivity::class.java)
                startActivity(intent)
                finish()
            }, 1000)
            _handler.postDelayed({
                ResidentService.startResidentService(this, 0)
            }, 3000)
        }
    }

    companion object {
        // Returns null when the exact alarm permission does not apply to this device
        fun canScheduleExactAlarms(context: Context): Boolean? {
            var ret: Boolean? = null
            // The UI mode is read only to exclude television devices.
            val manager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            // Example: a phone on API 34 returns AlarmManager's answer, while an API 33 device or
            // a TV returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                manager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION
            ) {
                val alarmManager: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                ret = alarmManager.canScheduleExactAlarms()
            }
            return ret
        }
    }
}
