/*
 * Supplies BaseBlocker with a priority, a message and a prompt for the accessibility setting, and
 * the prompt opens ForceAddAccessibilityActivity.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.content.Context;
import android.content.Intent;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.service.AccessibilityBlockService;

public final class AccessibilityBlocker extends BaseBlocker {
    public AccessibilityBlocker(Context context) {
        super(context);
    }

    @Override
    protected int getPriority() {
        // The priority is 2 while AccessibilityBlockService reports a connection and 1 otherwise;
        // how these values are ranked is decided in BaseBlocker.
        return AccessibilityBlockService.Companion.isConnected() ? 2 : 1;
    }

    @Override
    protected String getMessage() {
        return this.context.getString(R.string.first_setting_accessibility);
    }

    @Override
    protected void prompt() {
        Intent intent = new Intent(this.context, ForceAddAccessibilityActivity.class);
        // NEW_TASK is required because the context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }
}
