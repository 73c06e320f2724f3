/*
 * Tests MainPreference, the tablet settings activity, and also provides the helpers the other
 * settings tests import. start and open launch it on a chosen pane, pane returns the fragment
 * shown, click taps a preference through its list, and wentHome drains started intents looking for
 * the home screen. Opening depends on AppState.status, so reset puts it back to 0 after each test.
 * start and click idle the main looper, so posted fragment and click work has run before a caller
 * checks state.
 */
package jp.co.obranix.consumer.ifilter.custom_settings.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.device.AppState;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;

/** The tablet settings replacement: six panes, open only while a block is pending. */
@RunWith(RobolectricTestRunner.class)
public class MainPreferenceTest {
    /** Starts MainPreference the way AppWatcher does, on the given pane (null: the header list). */
    public static MainPreference open(Class<?> pane) {
        return start(pane).get();
    }

    /**
     * Builds the activity and runs its full setup from an intent. When a pane is given, the intent
     * carries its class name as EXTRA_SHOW_FRAGMENT, which makes PreferenceActivity show that
     * fragment instead of the header list. The controller is returned for tests that drive the
     * lifecycle further.
     */
    static ActivityController<MainPreference> start(Class<?> pane) {
        ReflectionHelpers.setStaticField(AppWatcher.class, "instance", null); // this test's context
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainPreference.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (pane != null) i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, pane.getName());
        ActivityController<MainPreference> controller = Robolectric.buildActivity(MainPreference.class, i).setup();
        // Runs work queued on the main thread during setup, such as the fragment transaction for
        // the pane.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The pane MainPreference shows. */
    public static PreferenceFragment pane(MainPreference activity) {
        // Takes the first fragment in the manager, so it relies on the pane being the first or
        // only one added.
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /** A tap on the preference of key, as the pane's list delivers it. */
    public static void click(PreferenceFragment pane, String key) {
        Preference pref = pane.findPreference(key);
        // The root adapter lists the preferences as the screen's list shows them. The matching
        // position is found by identity and passed to onItemClick, the path a real tap takes. If
        // no item matches, nothing is clicked.
        ListAdapter items = pane.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) == pref) pane.getPreferenceScreen().onItemClick(null, null, i, 0);
        }
        // Lets dialogs, started activities and settings writes posted by the click finish before
        // the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** AppWatcher.stopResident: the home screen was started. */
    public static boolean wentHome() {
        Intent next;
        // Each call removes intents from the application's started queue, so later reads of that
        // queue no longer see them. It stops at the first home intent and returns false once the
        // queue is empty.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.hasCategory(Intent.CATEGORY_HOME)) return true;
        }
        return false;
    }

    @After
    public void reset() {
        // Status 0 is the value every other test opens the activity under;
        // closesAtOnceWithoutAPendingBlock sets 1, and a leftover 1 would make later opens finish
        // at once.
        AppState.status = 0;
    }

    @Test
    public void headerListOpensThePanesAndBackGoesHome() {
        MainPreference activity = open(null);
        ListAdapter headers = activity.getListAdapter();
        // Six headers, with Sound as the third.
        assertEquals(6, headers.getCount());
        assertEquals("Sound", ((PreferenceActivity.Header) headers.getItem(2)).title);

        // Back on the header list leaves for the home screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(wentHome());

        // After Back the header list still answers a tap: position 2 opens the sound pane once the
        // main looper has run the fragment change.
        activity.getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pane(activity) instanceof PreferenceFragmentSound);
    }

    @Test
    public void closesAtOnceWithoutAPendingBlock() {
        // With status 1 there is no pending block, so the activity should already be finishing
        // after setup.
        AppState.status = 1;
        assertTrue(open(null).isFinishing());
    }

    @Test
    public void asksOnceForWriteSettingsThenGoesHome() {
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        // The write-settings app op is set to errored, so the activity finds it cannot write
        // system settings and asks for that permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_ERRORED);
        ActivityController<MainPreference> controller = start(null);
        MainPreference activity = controller.get();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.getAction());
        // The request names this package with a package: URI, the form
        // ACTION_MANAGE_WRITE_SETTINGS takes.
        assertEquals("package:" + activity.getPackageName(), ask.getDataString());

        // Pausing and resuming acts as the return from the permission screen; with the op still
        // errored, the activity is expected to go home.
        controller.pause().resume();
        assertTrue(wentHome());
    }
}
