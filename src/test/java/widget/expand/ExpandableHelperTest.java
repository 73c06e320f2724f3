/*
 * Checks that restoring an ExpandableHelper from a saved Bundle with expanded set to true both
 * sets isExpanded and notifies views in the parent CoordinatorLayout that depend on the widget.
 * The notification arrives through their Behavior's onDependentViewChanged.
 */
package widget.expand;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExpandableHelperTest {
    static class Widget extends View implements ExpandableWidget {
        Widget(Context context) { super(context); }
    }

    @Test
    public void restoringExpandedStateNotifiesDependentViews() {
        Context context = RuntimeEnvironment.getApplication();
        CoordinatorLayout parent = new CoordinatorLayout(context);
        Widget widget = new Widget(context);
        // A one-element array lets the anonymous Behavior record the view it was called with,
        // since a plain local could not be assigned from inside it.
        View[] changed = new View[1];
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(10, 10);
        params.setBehavior(new CoordinatorLayout.Behavior<View>() {
            // Only the widget counts as a dependency, so changed[0] can only ever be set to the
            // widget.
            @Override public boolean layoutDependsOn(CoordinatorLayout p, View child, View dependency) { return dependency == widget; }
            @Override public boolean onDependentViewChanged(CoordinatorLayout p, View child, View dependency) { changed[0] = dependency; return false; }
        });
        parent.addView(widget);
        parent.addView(new View(context), params);
        // Measuring lets CoordinatorLayout work out which children depend on the widget before the
        // restore needs to notify them.
        parent.measure(0, 0);

        // State saved by one helper is restored into a second helper for the same widget. Expanded
        // is forced to true so the restore sees a change.
        Bundle state = new ExpandableHelper(widget).onSaveInstanceState();
        state.putBoolean("expanded", true);
        ExpandableHelper helper = new ExpandableHelper(widget);
        helper.onRestoreInstanceState(state);
        assertTrue(helper.isExpanded());
        assertSame(widget, changed[0]);
    }
}
