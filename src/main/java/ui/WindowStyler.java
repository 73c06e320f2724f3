package ui;

import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Colours and icon tones of one window's system bars; a null colour keeps the current one.
 */
public class WindowStyler {
    private final Window window;

    public WindowStyler(Window window) {
        this.window = window;
    }

    public void apply(Integer statusBarColor, boolean lightStatusBar, Integer navigationBarColor, boolean lightNavigationBar) {
        if (statusBarColor != null) {
            window.setStatusBarColor(statusBarColor);
        }
        if (navigationBarColor != null) {
            window.setNavigationBarColor(navigationBarColor);
        }
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(lightStatusBar);
        controller.setAppearanceLightNavigationBars(lightNavigationBar);
    }
}
