/*
 * Shows a ConfirmDialogFragment built with request code 1 three times on a FragmentActivity host
 * and records each callback as requestCode:result. The expected order is positive, negative, then
 * cancel. The main looper is idled after each show and each action so that work queued on it, such
 * as the fragment transaction, runs before the next step.
 */
package jp.co.obranix.consumer.ifilter.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The confirm dialog reports to its host: 3 for the positive button, 2 for the negative, 0 on cancel. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogFragmentTest {
    /**
     * Records every callback in order, so the single list assert also checks that each action
     * reported exactly once.
     */
    public static class Host extends FragmentActivity implements ConfirmDialogFragment.ConfirmDialogCallback {
        final List<String> results = new ArrayList<>();

        @Override
        public void onConfirmDialogResult(int requestCode, int result, Bundle args) {
            results.add(requestCode + ":" + result);
        }
    }

    private static AlertDialog show(Host host) {
        new ConfirmDialogFragment.ConfirmDialogBuilder().setTitle("Delete").setMessage("Sure?")
                .setPositiveText("OK").setNegativeText("No").build(1)
                .show(host.getSupportFragmentManager(), "confirm");
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the dialog Robolectric saw last, which is the one just shown because the previous
        // one was closed by its button or cancel.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void buttonsAndCancelReportTheirResults() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();

        show(host).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        show(host).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // cancel() goes through the cancel path rather than a button, and that path reports 0.
        show(host).cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("1:3", "1:2", "1:0"), host.results);
    }
}
