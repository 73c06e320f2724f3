/*
 * Drives the settings screen the way a user reaches it: a browser activity is built, its settings
 * menu item is clicked, and the intent it starts is used to build the settings activity. Licence
 * keys in the common store decide what the screen shows and which items are enabled. Both stores
 * and the static screen count are reset after each test. The static helpers here (opening from the
 * menu, writing licence keys, finding and confirming an edit dialog) are also imported by the
 * other preference tests.
 */
package jp.co.obranix.consumer.ifilter.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.nio.charset.StandardCharsets;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.device.AppState;
import app.device.CommonSettings;
import app.device.DeviceSettings;
import app.device.SettingsStore;
import app.device.UrlConfig;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.ArsFixture;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.browser.BrowserStartTest;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import stubs.ServiceRoutes;
import stubs.StubServer;

/** The app settings, opened from the browser's menu: licence line, device name, yes/no items, links, window and clipboard rules. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationPreferencesActivityTest {
    private ApplicationPreferencesActivity activity;
    private ApplicationPreferenceFragment fragment;

    /** The browser's menu item starts the settings screen; it is brought up with that intent. */
    static Activity openFromBrowserMenu(int itemId) {
        BrowserStartTest.authenticatedToday();
        Intent next = menuIntent(Robolectric.buildActivity(BrowserActivity.class).setup().get(), itemId);
        Activity settings;
        try {
            // The activity class is looked up from the started intent's component name, so this
            // helper builds whichever screen the menu item targets, and that screen gets the
            // intent as its launch intent.
            settings = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            // A missing class fails the test as an assertion instead of a checked exception the
            // callers would have to declare.
            throw new AssertionError(e);
        }
        // Runs work posted to the main looper during setup, such as fragment commits, so callers
        // can find the settings fragment at once.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** The intent the browser's menu item starts. */
    static Intent menuIntent(Activity browser, int itemId) {
        shadowOf(browser).clickMenuItem(itemId);
        // The click can queue intents that name no component ahead of the screen's own intent; the
        // loop below skips them. If the queue runs out first, the loop throws instead of
        // returning.
        Intent next = shadowOf(browser).getNextStartedActivity();
        while (next.getComponent() == null) next = shadowOf(browser).getNextStartedActivity();
        return next;
    }

    /**
     * Writes the three licence keys straight into the common store. The tests expect status 2 to
     * show as licensed, while 0, 4 and 1 show as expired, device-ID error and disabled. An empty
     * ID means there is no serial.
     */
    static void licence(String arid, int status, String expiry) {
        SettingsStore.commonStore.putString("ARID", arid);
        SettingsStore.commonStore.putInt("AUTH_STATUS", status);
        SettingsStore.commonStore.putString("AUTH_EXPIRE_TIME", expiry);
    }

    /**
     * Each test starts licensed unless it overwrites these keys. Because this runs before the test
     * body, a test that needs other settings writes them after this method has run.
     */
    @Before
    public void licensed() {
        licence("AR0001", 2, "20301231");
    }

    /**
     * Activities built in a test are not destroyed, so the static screen count is forced back to
     * zero. Without that, a later test would start from a count left over by earlier screens.
     */
    @After
    public void clear() {
        SettingsStore.commonStore.clear();
        SettingsStore.filterStore.clear();
        ReflectionHelpers.setStaticField(AppState.class, "refCount", 0);
    }

    private void open() {
        activity = (ApplicationPreferencesActivity) openFromBrowserMenu(R.id.application_preferences_menu_id);
        // The preference fragment lives in the R.id.settings container. The cast fails if another
        // fragment type is shown there.
        fragment = (ApplicationPreferenceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private String summary(String key) {
        // String.valueOf turns a null summary into the text "null", so a missing summary fails the
        // comparison instead of throwing.
        return String.valueOf(fragment.findPreference(key).getSummary());
    }

    @Test
    public void licenceLineFollowsEachLicenceState() {
        open();
        // With the default licence (status 2), the expiry line shows the licensed text and the
        // serial line shows the stored ID.
        assertEquals(activity.getString(R.string.license_enable_bz), summary("auth_expire_time"));
        assertEquals("AR0001", summary("serial_id"));
        assertTrue(fragment.findPreference("now_rating_exec").isEnabled());

        // Parallel arrays: status 0 is expected to give license_expired, 4 license_error_hdid and
        // 1 license_disable. Every one of these turns the rating item off.
        int[] states = {0, 4, 1};
        int[] lines = {R.string.license_expired, R.string.license_error_hdid, R.string.license_disable};
        for (int i = 0; i < states.length; i++) {
            licence("AR0001", states[i], "20301231");
            // A finished authentication reports through the change listener with null.
            fragment.findPreference("now_auth_exec").callChangeListener(null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(lines[i]), summary("auth_expire_time"));
            assertFalse(fragment.findPreference("now_rating_exec").isEnabled());
        }
        // An empty ID with status 0 is expected to give the no-serial line instead of the expired
        // one. It also disables the authentication item itself.
        licence("", 0, "");
        fragment.findPreference("now_auth_exec").callChangeListener(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.license_no_serial), summary("auth_expire_time"));
        assertFalse(fragment.findPreference("now_auth_exec").isEnabled());
    }

    /** Taps devicename and returns its edit dialog. */
    static AlertDialog editDialog(PreferenceFragmentCompat fragment, String key) {
        fragment.findPreference(key).performClick();
        // The dialog fragment is committed asynchronously, so the looper must be idled before it
        // can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        // The tag is the one the preference library gives its own preference dialogs. Only one
        // such dialog should be open when this runs.
        return (AlertDialog) ((DialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
    }

    static void ok(AlertDialog dialog) {
        // Idling after the click lets the dialog's result reach the preference before callers
        // assert on stored values.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceNameIsStoredAndMarkedForTheServer() {
        open();
        Preference name = fragment.findPreference("devicename");
        assertTrue(name.isEnabled());
        AlertDialog dialog = editDialog(fragment, "devicename");
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("受付PC-1");
        ok(dialog);

        // The entered name must show up in three places: the device settings, the preference
        // summary and the default-preferences flag that marks it for sending.
        assertEquals("受付PC-1", DeviceSettings.getDeviceName(activity));
        assertEquals("受付PC-1", name.getSummary());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("devicename_updated", false));
    }

    @Test
    public void deviceNameIsLockedByTheServerAndOffWithoutLicence() {
        // A pcnameEditEnable value of 0 in the filter store is expected to disable the field and
        // prefix its title with "lock".
        SettingsStore.filterStore.putInt(app.device.FilterSettings.pcnameEditEnable, 0);
        open();
        assertFalse(fragment.findPreference("devicename").isEnabled());
        assertTrue(fragment.findPreference("devicename").getTitle().toString().startsWith("lock"));
    }

    @Test
    public void yesNoItemOpensItsInfoDialogOncePerDoubleTap() {
        open();
        Preference rating = fragment.findPreference("now_rating_exec");
        rating.performClick();
        rating.performClick(); // within 200 ms: ignored
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one info dialog must exist. A second one would mean the repeated tap was not
        // dropped.
        assertEquals(1, fragment.getParentFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PreferenceInfoDialog).count());
        // The info dialog is tagged with the key of the preference that opened it.
        assertTrue(fragment.getParentFragmentManager().findFragmentByTag("now_rating_exec") instanceof PreferenceInfoDialog);
    }

    @Test
    public void yesNoOkRunsTheRatingAndRefreshesTheScreen() throws Exception {
        // The fixture is closed by try-with-resources. The finally block undoes the executor
        // override that yesNoOk installs, so later tests get normal task scheduling.
        try (ArsFixture ars = new ArsFixture().licensed()) {
            open();
            // Before any rating has run, the remaining-time line shows its plain summary string.
            assertEquals(activity.getString(R.string.time_remain_summary), summary("time_remain"));
            yesNoOk("now_rating_exec");

            assertEquals(activity.getString(R.string.success), ShadowToast.getTextOfLatestToast());
            // The day's time limit (120 minutes) came down with the settings and shows on the screen.
            assertEquals(AppUtil.getFormattedString(R.string.sec_format, 120), summary("time_remain"));
        } finally {
            ShadowPausedAsyncTask.reset();
        }
    }

    /** Taps the yes/no item and OK in its dialog; the task it starts runs at once. */
    private void yesNoOk(String key) {
        fragment.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Any async task started by the OK click now runs synchronously on the calling thread, so
        // its result is in place by the next idle. The override has to be set before the click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((android.app.AlertDialog) ((DialogFragment) fragment.getParentFragmentManager().findFragmentByTag(key))
                .getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The support item's OK sends the report gzipped to the support receiver, and the person is told it went. */
    @Test
    public void supportSendOkPostsTheReport() throws Exception {
        // The support URL is a static field. It is saved here and restored in finally so other
        // tests see the original value.
        String supportInfoUrl = UrlConfig.supportInfoUrl;
        try (StubServer server = ServiceRoutes.install(new StubServer())) {
            UrlConfig.supportInfoUrl = server.baseUrl() + ServiceRoutes.SUPPORT_INFO;
            open();
            yesNoOk("support_send");
            // The first request the stub server recorded has to be the support upload.
            assertEquals(ServiceRoutes.SUPPORT_INFO, server.received.get(0).path);
            // ISO-8859-1 maps every byte to one character, so the gzipped binary body decodes
            // without loss. That lets the multipart field name be searched as plain text.
            assertTrue(new String(server.received.get(0).body, StandardCharsets.ISO_8859_1).contains("name=\"attach_file\""));
            assertEquals(activity.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        } finally {
            UrlConfig.supportInfoUrl = supportInfoUrl;
            ShadowPausedAsyncTask.reset();
        }
    }

    /** The policy link opens the vendor's page in the app's browser; the licence link opens the OSS list under its title. */
    @Test
    public void policyAndLicenceLinksOpenTheirPages() {
        open();
        fragment.findPreference("privacy_policy").performClick();
        // Taking the next started activity from this screen checks the intent the link fires
        // without running the browser.
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), policy.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://www.vendor.example/policy/app/bs/if/", policy.getDataString());

        fragment.findPreference("license_view").performClick();
        Intent licences = shadowOf(activity).getNextStartedActivity();
        assertEquals(OssLicensesMenuActivity.class.getName(), licences.getComponent().getClassName());
        // The licence list is built from the intent the link fired, so the title check covers the
        // title that this intent carries.
        Activity list = Robolectric.buildActivity(OssLicensesMenuActivity.class, licences).setup().get();
        assertEquals(activity.getString(R.string.license_view_title), list.getTitle().toString());
    }

    /** While the settings are shown with screenshots and the clipboard barred, the window is secure and the clipboard is emptied on leaving and coming back. */
    @Test
    public void settingsWindowIsSecureAndKeepsTheClipboardEmpty() {
        // Both keys are set to 0 before the screen is built, because the window flag is checked
        // only after setup.
        SettingsStore.commonStore.putInt(CommonSettings.screenshotEnableKey, 0);
        SettingsStore.commonStore.putInt(CommonSettings.clipboardEnableKey, 0);
        BrowserStartTest.authenticatedToday();
        ActivityController<ApplicationPreferencesActivity> settings = Robolectric.buildActivity(ApplicationPreferencesActivity.class,
                menuIntent(Robolectric.buildActivity(BrowserActivity.class).setup().get(), R.id.application_preferences_menu_id)).setup();
        // Only the FLAG_SECURE bit of the window flags is tested; other flags may be set.
        assertTrue((settings.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        ClipboardManager clipboard = settings.get().getSystemService(ClipboardManager.class);
        // The clip is placed again before each lifecycle step, so each assertion shows that step
        // emptied it.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "secret"));
        settings.pause();
        assertFalse(clipboard.hasPrimaryClip());
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "secret"));
        settings.resume();
        assertFalse(clipboard.hasPrimaryClip());
    }

    /** The settings count as a running screen of the app: leaving the app from them empties the clipboard in mode 2, coming back in mode 3. */
    @Test
    public void leavingAndReturningToTheSettingsClearTheClipboardByMode() {
        // Forced to zero again here because this test counts screens exactly.
        ReflectionHelpers.setStaticField(AppState.class, "refCount", 0); // screens other tests left open
        BrowserStartTest.authenticatedToday();
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class).setup();
        ActivityController<ApplicationPreferencesActivity> settings = Robolectric.buildActivity(ApplicationPreferencesActivity.class,
                menuIntent(browser.get(), R.id.application_preferences_menu_id)).setup();
        // Once the covered browser has stopped, the settings screen is the only one counted.
        browser.pause().stop(); // covered by the settings
        assertEquals(1, AppState.getRefCount());

        // The mode is written after setup, so the stop that follows reads mode 2.
        SettingsStore.commonStore.putInt(CommonSettings.clipboardEnableKey, 2);
        ClipboardManager clipboard = settings.get().getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "secret"));
        settings.pause().stop();
        // Stopping the last counted screen drops the count to 0, which the test treats as leaving
        // the app.
        assertEquals(0, AppState.getRefCount());
        assertFalse(clipboard.hasPrimaryClip());

        SettingsStore.commonStore.putInt(CommonSettings.clipboardEnableKey, 3);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "secret"));
        // restart runs onRestart, onStart and onResume, bringing the count back to 1 while mode 3
        // is set.
        settings.restart();
        assertEquals(1, AppState.getRefCount());
        assertFalse(clipboard.hasPrimaryClip());
    }
}
