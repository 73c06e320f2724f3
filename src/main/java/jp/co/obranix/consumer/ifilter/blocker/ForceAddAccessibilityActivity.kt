/*
 * Shows a consent screen that sends the user to the system accessibility settings. The force
 * button starts disabled, and the agreement checkbox's listener enables it only while the box is
 * checked. Pressing the force button opens accessibility settings and posts a short timed message.
 * Cancel just finishes the activity. Each click and check listener forwards to a static companion
 * helper that receives the activity explicitly.
 */
package jp.co.obranix.consumer.ifilter.blocker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import jp.co.obranix.business.ifilter.gpr.R
import jp.co.obranix.consumer.ifilter.util.AppUtil
import jp.co.obranix.consumer.ifilter.util.NotificationHelper

class ForceAddAccessibilityActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.force_activity)
        // The title fills a common format string with the accessibility setting name. It must be
        // set here, before the checkbox label below reads it back as a prefix.
        this.setTitle(getString(R.string.first_setting_title_common,
                getString(R.string.first_setting_accessibility)))

        findViewById<TextView>(R.id.text_force_description).let {
            // The general message and the restricted-settings message are each given the app name
            // and then joined into one description.
            it.text = AppUtil.getStringWithAppName(R.string.force_accessibility_settings_msg) +
                    AppUtil.getStringWithAppName(R.string.force_accessibility_settings_restricted_msg)
        }

        findViewById<CheckBox>(R.id.agreed_checkbox).let {
            it.setOnCheckedChangeListener { checkBox: CompoundButton, isChecked: Boolean ->
                updateForceButton(this, checkBox, isChecked)
            }
            it.visibility = View.VISIBLE
            it.isEnabled = true
            // Inside this let block, this is still the activity, so the label becomes the activity
            // title followed by the checkbox's own text.
            it.setText("${this.title}${it.text}")
        }

        findViewById<Button>(R.id.btn_force).let {
            it.setOnClickListener{ button: View -> openAccessibilitySettings(this, button) }
            // The checked-change listener fires only on changes, so the button's disabled starting
            // state has to be set here explicitly.
            it.setEnabled(false)
        }

        findViewById<Button>(R.id.btn_cancel).let {
            it.setOnClickListener { button: View -> closeActivity(this, button) }
            it.visibility = View.VISIBLE
            it.setEnabled(true)
        }
    }

    /**
     * Only forwards to super; the result of the settings request started with code 0 is not
     * examined.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {

        @JvmStatic
        private fun updateForceButton(activity: ForceAddAccessibilityActivity, view: CompoundButton, isChecked: Boolean) {

            activity.findViewById<Button>(R.id.btn_force).setEnabled(isChecked)
        }

        @JvmStatic
        private fun openAccessibilitySettings(activity: ForceAddAccessibilityActivity, btn: View) {

            val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivityForResult(intent, 0)
            // The message is posted right after the settings screen is requested, with a duration
            // argument of 500.
            NotificationHelper.showTimedMessage(AppUtil.getStringWithAppName(R.string.accessibility_notify), 500)
        }

        @JvmStatic
        private fun closeActivity(activity: ForceAddAccessibilityActivity, btn: View)  {

            activity.finish()
        }
    }
}
