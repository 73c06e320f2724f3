package jp.co.obranix.consumer.ifilter.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;

import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;

import app.device.AppState;

public final class AccessibilityBlockService extends AccessibilityService {

    /**
     * Gives callers a single instance to reach the shared static state through; each method
     * forwards to the outer class's static members.
     */
    public static final class Companion {
        private Companion() {}

        /**
         * Read then clear: a second call before the next matched event returns an empty string.
         */
        public final String takeLastUrl() {
            String lastUrl = getLastUrl();
            setLastUrl("");
            return lastUrl;
        }

        public final boolean isConnected() {
            return AccessibilityBlockService.isConnected();
        }

        public final void setBlockingEnabled(boolean enable) {
            AccessibilityBlockService.setBlockingEnabled(enable);
        }
    }


    private static boolean connected = false;
    /**
     * Result of the last event that carried both package and class names, reused by isBlockedEvent
     * for events lacking either.
     */
    private static boolean blocked = false;
    private static String lastUrl = "";

    /**
     * Starts false, so every event is ignored until enableBlocking or setBlockingEnabled turns it
     * on.
     */
    private static boolean blockingEnabled = false;

    public static final Companion Companion = new Companion();

    /**
     * Replaced with a fresh list per matched event; collectUrls appends in depth-first pre-order,
     * so the last element is the last URL text met in that walk.
     */
    private static ArrayList<String> urls = new ArrayList<>();
    /**
     * Collect URLs recursively.
     */
    private void collectUrls(AccessibilityNodeInfo node, int depth) {
        if (node == null) return;
        // A WebView node is skipped along with its whole subtree: neither its own text nor any
        // child is scanned.
        if (!node.getClassName().equals("android.webkit.WebView")) {
            // Check whether the node has any URL string.
            if (node.getText() != null && (node.getText().toString().startsWith("http://")
                    || node.getText().toString().startsWith("https://"))) {
                if (AppState.offlineMode) {
                    Log.d("accessibility", "detect url: " + node.getText());
                }
                urls.add(node.getText().toString());
            }
            // Children are visited in index order, so a URL in a later child wins over one in an
            // earlier child.
            for (int i = 0, ni = node.getChildCount(); i < ni; i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                collectUrls(child, depth + 1);
                // Child nodes from getChild are recycled after the recursive scan; the root from
                // event.getSource is recycled by onAccessibilityEvent.
                if (child != null) child.recycle();
            }
        }
    }

    public static final String takeLastUrl() {
        return Companion.takeLastUrl();
    }

    public static final void enableBlocking(boolean enabled) {
        Companion.setBlockingEnabled(enabled);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Returning before isBlockedEvent means the cached blocked value is not refreshed while
        // blocking is off.
        if (!blockingEnabled) return;
        if (event != null && isBlockedEvent(event)) {
            // Reset first so that a matched event whose tree holds no URL leaves lastUrl empty
            // instead of keeping the previous address.
            urls = new ArrayList<>();
            lastUrl = "";
            AccessibilityNodeInfo source = event.getSource();
            collectUrls(source, 0);
            if (source != null) source.recycle();
            if (!urls.isEmpty()) {
                lastUrl = urls.get(urls.size() - 1);
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        // Below API 24 the connected flag is never set, so isConnected stays false, and
        // super.onServiceConnected is skipped too.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        connected = true;
        Log.d("accessibility", "service connected.");
        super.onServiceConnected();
    }


    @Override
    public boolean onUnbind(Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return super.onUnbind(intent);
        connected = false;
        Log.d("accessibility", "unbind service.");
        return super.onUnbind(intent);
    }

    public static final String getLastUrl(){
        return lastUrl;
    }

    /**
     * Check whether the event comes from a watched package and class.
     * Keeps the previous result when the event lacks them.
     */
    private boolean isBlockedEvent(AccessibilityEvent event) {
        if (event.getPackageName() != null && event.getClassName() != null) {
            // Appending an empty string turns each CharSequence name into a String for the check.
            blocked = AppWatcher.getInstance().isLineBrowserActivity(event.getPackageName()
                + "", event.getClassName() + "");
            return blocked;
        }
        // An event lacking package or class gets the previous answer; for example, after a watched
        // activity matched, such an event still counts as blocked.
        return blocked;
    }

    public static final boolean isConnected() {
        return connected;
    }

    public static final void setLastUrl(String url) {
        lastUrl = url;
    }

    public static final void setBlockingEnabled(boolean enabled) {
        blockingEnabled = enabled;
    }
}
