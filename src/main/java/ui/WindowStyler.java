/*
 * Holds one Window and changes its status and navigation bars: their colours, and whether their
 * icons use the light-background appearance. Any setting passed as null stays as it is.
 */
package ui;

import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Restyles a window's system bars: a null argument keeps the current colour or icon appearance.
 */
public class WindowStyler {
    private final Window window;

    public WindowStyler(Window window) {
        this.window = window;
    }

    /**
     * Example: apply(null, true, null, null) changes only the status-bar icons and leaves both
     * colours and the navigation-bar icons as they were.
     */
    public void apply(Integer statusBarColor, Boolean lightStatusBar, Integer navigationBarColor, Boolean lightNavigationBar) {
        // The insets controller is fetched from the decor view on every call; the light-icon flags
        // go through it, while the colours are set on the window itself.
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (statusBarColor != null) window.setStatusBarColor(statusBarColor);
        if (lightStatusBar != null) controller.setAppearanceLightStatusBars(lightStatusBar);
        if (navigationBarColor != null) window.setNavigationBarColor(navigationBarColor);
        if (lightNavigationBar != null) controller.setAppearanceLightNavigationBars(lightNavigationBar);
    }
}
