/*
 * Checks that a confirm dialog, shown on a Robolectric host activity, reports its request code and
 * a result constant through the host's listener for each way it is closed. The `show` helper
 * builds and attaches a fresh dialog for each case, and the host records every callback in order.
 * The single test therefore compares one ordered list against all three outcomes.
 */
package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The confirm dialog reports to its host activity which way it was closed, with its request code. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {
    /**
     * Records each callback as "requestCode:result", so one list equality checks both the order
     * and the values of the reports.
     */
    public static class Host extends Activity implements ConfirmDialog.ConfirmDialogListener {
        final List<String> results = new ArrayList<>();

        @Override
        public void onConfirmDialogResult(int requestCode, int result) {
            results.add(requestCode + ":" + result);
        }
    }

    private static AlertDialog show(Host host, int requestCode) {
        ConfirmDialog dialog = new ConfirmDialog.Builder().setTitle("t").setMessage("m").build(requestCode);
        dialog.show(host.getFragmentManager(), "confirm");
        // Fragment `show` only commits a transaction, so this runs it now; without it `getDialog`
        // could still be null when the cast below runs.
        host.getFragmentManager().executePendingTransactions();
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void okCancelAndBackEachReportTheirResult() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        show(host, 7).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so any posted work from the click runs before the next dialog is
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        show(host, 8).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the dialog stands in for the back key; it is expected to report
        // `RESULT_CANCEL` rather than the negative result.
        show(host, 9).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // For example, the OK click on request 7 must appear as "7:" followed by
        // `RESULT_POSITIVE`, and it must come first.
        assertEquals(List.of("7:" + ConfirmDialog.RESULT_POSITIVE, "8:" + ConfirmDialog.RESULT_NEGATIVE,
                "9:" + ConfirmDialog.RESULT_CANCEL), host.results);
    }
}
