package jp.co.obranix.consumer.ifilter.blocker;

import android.content.Context;
import android.content.Intent;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.service.AccessibilityBlockService;

public final class AccessibilityBlocker extends BaseBlocker {
    private final Context ctx2;

    public AccessibilityBlocker(Context ctx) {
        super(ctx);
        this.ctx2 = ctx;
    }

    @Override
    protected int getPriority() {
        // A connected accessibility service raises the priority from 1 to 2.
        return AccessibilityBlockService.Companion.isConnected() ? 2 : 1;
    }

    @Override
    protected String getMessage() {
        String message = this.ctx2.getString(R.string.first_setting_accessibility);
        return message;
    }

    @Override
    protected void prompt() {
        Intent intent = new Intent(this.ctx2, ForceAddAccessibilityActivity.class);
        // NEW_TASK is required because ctx2 may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.ctx2.startActivity(intent);
    }
}
