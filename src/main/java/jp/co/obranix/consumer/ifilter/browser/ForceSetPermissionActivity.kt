/*
 * Asks the user to grant the runtime permissions the app is missing, after ticking an agreement
 * checkbox. Tapping the button requests whatever PermissionHelper reports missing.
 * onRequestPermissionsResult asks again while every answer was a grant. After a denial the system
 * will not prompt for again, it sends the user to the app's settings, first through a temporary
 * unblock dialog when settings protection applies. onResume closes the screen once nothing is
 * missing, opening BrowserActivity first in some cases.
 */
package jp.co.obranix.consumer.ifilter.browser

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.device.CommonSettings
import app.device.SettingsStore
import jp.co.obranix.business.ifilter.gpr.R
import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher
import jp.co.obranix.consumer.ifilter.blocker.BlockDecider
import jp.co.obranix.consumer.ifilter.blocker.TemporaryUnblockListener
import jp.co.obranix.consumer.ifilter.service.ResidentService
import jp.co.obranix.consumer.ifilter.util.AppUtil
import jp.co.obranix.consumer.ifilter.util.NotificationHelper
import jp.co.obranix.consumer.ifilter.util.PermissionHelper

class ForceSetPermissionActivity : Activity(), View.OnClickListener {
    /**
     * Only a successful unblock dialog result leads on to the app settings; cancelling leaves the
     * user on this screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_UNBLOCK && resultCode == RESULT_OK) {
            PermissionHelper.openAppSettings(this)
        }
    }

    /**
     * If nothing is missing by the time of the tap, the screen just closes.
     */
    override fun onClick(view: View?) {
        val permissions = PermissionHelper.getMissingPermissions(false)
        if (permissions == null) {
            finish()
        } else {
            requestPermissions(permissions, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.force_activity)
        title = getString(R.string.first_setting_title_common2, getString(R.string.first_setting_permission))

        val btnForce: Button = findViewById(R.id.btn_force)
        btnForce.setOnClickListener(this)
        // Stays disabled until the agreement checkbox is ticked; see the listener below.
        btnForce.isEnabled = false

        var description: String = getString(R.string.permission_description_common)
        description += getString(R.string.permission_description_phone)
        // Authenticated users get extra text and an image. The text's bottom margin is removed
        // before the image is shown.
        if (AppUtil.isAuthenticated()) {
            description += getString(R.string.permission_description_other)
            val textForceDescription: TextView = findViewById(R.id.text_force_description)
            (textForceDescription.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
            val imageDescription: ImageView = findViewById(R.id.image_force_description)
            imageDescription.setImageResource(R.drawable.location_description)
            imageDescription.visibility = View.VISIBLE
        }
        val textForceDescription: TextView = findViewById(R.id.text_force_description)
        textForceDescription.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(description)
        }

        val agreedCheckbox: CheckBox = findViewById(R.id.agreed_checkbox)
        agreedCheckbox.setOnCheckedChangeListener { buttonView, isChecked ->
            btnForce.isEnabled = isChecked
        }
        agreedCheckbox.visibility = View.VISIBLE
        agreedCheckbox.isEnabled = true
        // Prefixes the activity title set above to the checkbox's layout text.
        agreedCheckbox.text = "" + getTitle() + agreedCheckbox.text

        val btnCancel: Button = findViewById(R.id.btn_cancel)
        btnCancel.setOnClickListener {
            finish()
        }
        btnCancel.visibility = View.VISIBLE
        btnCancel.isEnabled = true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val is_authenticated = AppUtil.isAuthenticated()
        val is_done = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("done_first_settings", false)
        var do_report = false
        var need_trial = true
        // The first denial clears need_trial. A denial that can still show a rationale is skipped.
        // Any other denial sets do_report and stops the loop, with an extra toast for
        // notifications. Example: [granted, denied with rationale] leaves do_report false, so the
        // method returns after the service step.
        for (i in grantResults.indices) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                need_trial = false
                if (PermissionHelper.checker.shouldShowRationale(this, permissions[i])) {
                    continue
                } else if (permissions[i] == Manifest.permission.POST_NOTIFICATIONS) {
                    NotificationHelper.showToastResAsync(R.string.permission_notification_err_toast)
                    do_report = true
                    break
                } else {
                    do_report = true
                    break
                }
            }
        }

        // Runs after any answer once setup is done and the user is authenticated.
        if (is_authenticated && is_done) {
            ResidentService.startResidentService(this, 0)
        }

        // If every answer was a grant, or none came back, but permissions are still missing, it
        // shows a toast describing them and requests them again.
        if (need_trial) {
            val next_permissions = PermissionHelper.getMissingPermissions(false)
            if (next_permissions != null) {
                NotificationHelper.showToast(PermissionHelper.getRequestMessage(this, next_permissions))
                requestPermissions(next_permissions, 0)
                return
            }
        }

        if (!do_report) {
            return
        }

        // All four must hold: authenticated, system protection not set to 0 (unset counts as 1), a
        // block pending and setup done.
        if (is_authenticated &&
            SettingsStore.commonStore.getInt(CommonSettings.useSystemProtectKey, 1) != 0 &&
            AppWatcher.getInstance().isBlockingPending && is_done
        ) {
            // The deferred block covers settings packages plus system installers. The dialog's
            // result returns through onActivityResult with REQUEST_UNBLOCK.
            val settings_list: MutableCollection<String> = ArrayList<String>()
            val activities = AppWatcher.getInstance().settingsPackages
            settings_list.addAll(activities)
            val installers = AppWatcher.systemInstallerPackages()
            settings_list.addAll(installers)
            val blocker = BlockDecider(settings_list.toTypedArray<String>(), null, null, TemporaryUnblockListener(), null)
            AppWatcher.getInstance().setDeferredBlock(blocker)

            val intent = Intent(this, TemporaryUnblockActivity::class.java)
            intent.putExtra("dialog_title", getString(R.string.temporary_unblock_for_settings))
            intent.putExtra("dialog_message", getString(R.string.temporary_unblock_for_permission_msg))
            intent.putExtra("dialog_icon_attr", android.R.attr.alertDialogIcon)
            intent.putExtra("use_pending_excluder", true)
            intent.putExtra("show_keep_option", false)
            startActivityForResult(intent, REQUEST_UNBLOCK)
        } else {
            PermissionHelper.openAppSettings(this)
        }
    }

    /**
     * finish() below does not return, so the permission check still runs afterwards.
     */
    override fun onResume() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("done_first_settings", false) &&
            AppWatcher.getInstance().isAnyMonitorActive()
        ) {
            finish()
        }

        if (PermissionHelper.getMissingPermissions(false) == null) {
            val btnForce: Button = findViewById(R.id.btn_force)
            btnForce.isEnabled = false
            val handler = Handler()
            // After 500 ms it opens BrowserActivity when the user is not authenticated or setup is
            // done, then closes in either case. The button is disabled first so it cannot be
            // tapped again during the wait.
            handler.postDelayed({
                if (AppUtil.isAuthenticated() == false ||
                    PreferenceManager.getDefaultSharedPreferences(this).getBoolean("done_first_settings", false)
                ) {
                    val intent = Intent(this, BrowserActivity::class.java)
                    startActivity(intent)
                }
                finish()
            }, 500)
        }
        super.onResume()
    }

    companion object {
        private const val REQUEST_UNBLOCK = 0
    }
}
