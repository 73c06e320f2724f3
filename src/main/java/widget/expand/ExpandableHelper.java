/*
 * Tracks whether a widget is expanded plus an integer hint, saves both to and restores them from a
 * Bundle, and after restoring an expanded state tells a parent CoordinatorLayout that the anchor
 * view changed.
 */
package widget.expand;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * 展開状態を保持し、親のCoordinatorLayoutに通知するためのヘルパー
 */

public final class ExpandableHelper {

    private final View anchor;
    /**
     * 展開されている状態かどうかのフラグ
     */
    private boolean expanded = false;
    /**
     * 展開されたコンポーネントのIDヒント
     */
    private int expandedComponentIdHint = 0;

    public ExpandableHelper(ExpandableWidget anchor) {
        // The argument is cast to View, so it must be a View subclass implementing
        // ExpandableWidget or a ClassCastException is thrown.
        this.anchor = (View) anchor;
    }

    /**
     * 親がCoordinatorLayoutの場合、展開状態の変化を通知する
     */
    private void notifyCoordinator() {
        final ViewParent parent = anchor.getParent();
        // A detached view has a null parent, which fails this check, so nothing is dispatched.
        if (parent instanceof CoordinatorLayout) {
            ((CoordinatorLayout) parent).dispatchDependentViewsChanged(anchor);
        }
    }

    public int getExpandedComponentIdHint() {
        return expandedComponentIdHint;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void onRestoreInstanceState(final Bundle state) {
        // Reads the keys onSaveInstanceState writes; state must be non-null, and missing keys fall
        // back to collapsed and hint 0.
        this.expanded = state.getBoolean("expanded", false);
        this.expandedComponentIdHint = state.getInt("expandedComponentIdHint", 0);
        if (expanded) {
            notifyCoordinator();
        }
    }

    public Bundle onSaveInstanceState() {
        final Bundle savedState = new Bundle();
        savedState.putBoolean("expanded", expanded);
        savedState.putInt("expandedComponentIdHint", expandedComponentIdHint);
        return savedState;
    }

    /**
     * 展開されたコンポーネントのIDヒントを設定する
     *
     * @param hintId ヒントとなるID
     */
    public void setExpandedComponentIdHint(final int hintId) {
        this.expandedComponentIdHint = hintId;
    }
}
