/*
 * Checks that the accessibility service takes a URL from a text view in a watched app's in-app
 * browser only while blocking is switched on, and that reading the URL consumes it. Blocking is a
 * static switch, so it is turned off again after each test.
 */
package jp.co.obranix.consumer.ifilter.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** While blocking is on, a URL shown by a watched app's in-app browser is captured once. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityBlockServiceTest {
    /**
     * Builds a window-content-changed event whose source node is a TextView holding the given
     * text, tagged with the given package and class.
     */
    private static AccessibilityEvent event(String pkg, String cls, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName("android.widget.TextView");
        node.setText(text);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        shadowOf(event).setSourceNode(node);
        return event;
    }

    @After
    public void off() {
        // The switch is static, so turning it off keeps one test from leaking its state into the
        // next.
        AccessibilityBlockService.enableBlocking(false);
    }

    @Test
    public void urlOfAWatchedInAppBrowserIsTakenOnce() {
        AccessibilityBlockService service = Robolectric.setupService(AccessibilityBlockService.class);
        String line = "jp.naver.line.android";
        String iab = "jp.naver.line.android.activity.iab.InAppBrowserActivity";

        service.onAccessibilityEvent(event(line, iab, "https://x.example/a"));
        assertEquals("", AccessibilityBlockService.takeLastUrl()); // blocking still off

        AccessibilityBlockService.enableBlocking(true);
        // A package that is not watched yields nothing even while blocking is on.
        service.onAccessibilityEvent(event("other.app", "other.app.Main", "https://y.example/"));
        assertEquals("", AccessibilityBlockService.takeLastUrl());
        service.onAccessibilityEvent(event(line, iab, "https://x.example/a"));
        assertEquals("https://x.example/a", AccessibilityBlockService.takeLastUrl());
        // The second take returns empty, showing that taking clears the stored URL.
        assertEquals("", AccessibilityBlockService.takeLastUrl());
    }
}
