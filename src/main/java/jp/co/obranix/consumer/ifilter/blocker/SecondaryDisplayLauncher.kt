/*
 * Extends the home-app checks to secondary displays. Packages that handle the secondary home
 * category count as home apps, and going home also shows a secondary home screen on every other
 * display that is on. The package is looked up two ways: once at construction through
 * queryAppPackages, and again on each use through resolveBrowserActivity. goHome tries a launch
 * resolved by the system, then one pinned to the construction-time package, then an unpinned one,
 * and stops at the first that throws nothing. launchIntent, by contrast, targets only the default
 * display.
 */
package jp.co.obranix.consumer.ifilter.blocker

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.util.Log
import android.view.Display

class SecondaryDisplayLauncher(
    context: Context
) : HomeAppChecker(context) {

    /**
     * Queried once when the object is built, so later package changes are not seen here.
     */
    private val systemHomePackage: String? = PackageResolver.queryAppPackages(context, Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_SECONDARY_HOME), 1, true)?.get(0) as String?

    private fun resolveSecondaryHomePackage(): String? {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_SECONDARY_HOME)
        // Null when nothing resolves or the resolved activity has no process name; recomputed on
        // every call so it follows the current default.
        return PackageResolver.resolveBrowserActivity(context, intent)?.let { resolveInfo ->
            resolveInfo.activityInfo.takeIf { it.processName != null }?.packageName
        }
    }

    private fun launchOnSecondaryDisplays(intent: Intent) {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // Skips the default display and displays that are off. If none match, nothing starts and
        // nothing throws, which goHome treats as success. An exception on one display abandons the
        // remaining ones.
        displayManager.displays.forEach { display ->
            if (display.displayId != Display.DEFAULT_DISPLAY && display.state == Display.STATE_ON) {
                context.startActivity(intent,
                    ActivityOptions.makeBasic().setLaunchDisplayId(display.displayId).toBundle()
                )
            }
        }
    }

    /**
     * The added entry is null when no secondary home resolves.
     */
    override fun getHomePackages() = super.getHomePackages().apply {
        add(this@SecondaryDisplayLauncher.resolveSecondaryHomePackage())
    }

    override fun isHomeApp(appId: String) = super.isHomeApp(appId)
            || appId == systemHomePackage
            || appId == resolveSecondaryHomePackage()

    override fun launchIntent(intent: Intent) {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // Only the default display is used, and only while it is on; otherwise the intent is
        // dropped without notice.
        displayManager.displays.forEach { display ->
            if (display.displayId == Display.DEFAULT_DISPLAY && display.state == Display.STATE_ON) {
                context.startActivity(intent,
                    ActivityOptions.makeBasic().setLaunchDisplayId(display.displayId).toBundle())
            }
        }
    }

    override fun goHome() {
        // The parent handles going home on the main display first; the rest covers the other
        // displays.
        super.goHome()

        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_SECONDARY_HOME)
        intent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_NO_ANIMATION)

        val defHomePackage = resolveSecondaryHomePackage()
        // The first attempt leaves the package unset, so the system chooses the resolved default.
        if (defHomePackage != null) {
            try {
                launchOnSecondaryDisplays(intent)
                return
            }
            catch (e: SecurityException) {
                Log.d(TAG, "default secondary home intent error:$defHomePackage")
            }
            catch (e: ActivityNotFoundException) {
                Log.d(TAG, "default secondary home intent error:$defHomePackage")
            }
        }

        val sysHomePackage = systemHomePackage
        if (sysHomePackage != null) {
            // The second attempt pins the package found at construction.
            intent.setPackage(sysHomePackage)
            try {
                launchOnSecondaryDisplays(intent)
                return
            } catch (e: SecurityException) {
                Log.d(TAG, "system secondary home intent error:$systemHomePackage")
            }
            catch (e: ActivityNotFoundException) {
                Log.d(TAG, "system secondary home intent error:$systemHomePackage")
            }
        }

        try {
            // Clearing the package lets any secondary home handler answer; a failure here is only
            // logged.
            intent.setPackage(null)
            launchOnSecondaryDisplays(intent)
        }
        catch (e: Exception) {
            Log.e(TAG, "secondary home intent error:$e")
        }
    }

    companion object {
        private const val TAG = "MdsHomeAppChecker"
    }
}
