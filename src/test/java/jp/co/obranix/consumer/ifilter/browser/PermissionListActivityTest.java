/*
 * Fills the application table directly with three agreed apps, then drives the permission list
 * activity. One row is revoked through its confirmation dialog, and the menu's clear action
 * revokes the rest. Each step is checked in both the list adapter and the watcher's record query.
 */
package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;

/** The agreed apps are listed; a confirmed tap revokes one, the menu's clear revokes the rest. */
@RunWith(RobolectricTestRunner.class)
public class PermissionListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aTapRevokesOneAndClearRevokesAll() {
        ReflectionHelpers.setStaticField(AppWatcher.class, "instance", null); // this test's context
        // The table is written with raw SQL next, so the database file must already exist.
        AppWatcher.getInstance().listRecords(true); // creates the store
        // Try-with-resources closes this connection before the activity reads the same file.
        // Inside the loop below, the name `app` refers to the loop string, not the field.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("application.db").getPath(), null, 0)) {
            for (String app : new String[] {"one", "two", "three"}) {
                ContentValues row = new ContentValues();
                row.put("appid", "com.example." + app);
                row.put("name", app);
                // Rows are inserted with `permissionAgreed` set to 1; the activity is expected to
                // list all three.
                row.put("permissionAgreed", 1);
                db.insert("application_t", null, row);
            }
        }
        PermissionListActivity list = Robolectric.buildActivity(PermissionListActivity.class).setup().get();
        ListView view = list.getListView();
        assertEquals(3, view.getAdapter().getCount());
        // Taps row 0, which opens a confirmation dialog; the positive button confirms it and the
        // looper drain lets the resulting work run.
        view.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, view.getAdapter().getCount());
        // Revoking is checked in the store as well, not only in the adapter.
        assertEquals(2, AppWatcher.getInstance().listRecords(true).size());

        shadowOf(list).clickMenuItem(R.id.clear_list_menu_id);
        assertEquals(0, view.getAdapter().getCount());
        // Once every row is cleared, the record query is expected to return null rather than an
        // empty list.
        assertNull(AppWatcher.getInstance().listRecords(true));
    }
}
