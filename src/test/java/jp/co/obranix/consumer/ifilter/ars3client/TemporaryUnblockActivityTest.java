package jp.co.obranix.consumer.ifilter.ars3client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.device.AppState;
import app.device.SettingsStore;
import jp.co.obranix.business.ifilter.gpr.R;

/** The password gate of a temporary unblock, checked against the group password. */
@RunWith(RobolectricTestRunner.class)
public class TemporaryUnblockActivityTest {
    @After
    public void tearDown() {
        SettingsStore.filterStore.clear();
        AppState.status = 0;
    }

    private Activity typePassword(String password) throws InterruptedException {
        SettingsStore.filterStore.putString("soho_filterset_group_password", "3dde56d23a56a3e6057ee34e44973fb7"); // MD5 of "right-pass"
        Activity activity = Robolectric.buildActivity(TemporaryUnblockActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TemporaryUnblockActivity.class)).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void rightPasswordStartsTheUnblock() throws Exception {
        Activity activity = typePassword("right-pass");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, AppState.status);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Activity activity = typePassword("wrong-pass");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, AppState.status);
        assertEquals(activity.getString(R.string.password_toast_ng), ShadowToast.getTextOfLatestToast());
    }
}
