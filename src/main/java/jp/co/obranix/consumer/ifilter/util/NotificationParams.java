/*
 * Holds one notification's settings with defaults, which NotificationHelper.postNotification reads
 * field by field. Callers set only the fields that differ.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import variant.BuildVariant;
import jp.co.obranix.business.ifilter.gpr.R;

/**
 * Parameter holder for notification details
 */
class NotificationParams {
    /**
     * Opaque accent colors.
     */
    static final int IMPORTANT_COLOR = Color.argb(255,
            0,
            119,
            204);

    /**
     * The default accent for every params object unless IMPORTANT_COLOR is assigned; both colors
     * are fully opaque.
     */
    static final int NOTICE_COLOR = Color.argb(255,
            7,
            130,
            93);

    CharSequence title;
    CharSequence text;
    int notificationId;
    PendingIntent contentIntent;
    PendingIntent fullScreenIntent;
    NotificationCompat.Action action;
    NotificationCompat.Style style;
    boolean autoCancel = false;
    boolean onlyAlertOnce = false;
    /**
     * Default priority and private visibility apply to any caller that leaves these fields unset.
     */
    int priority = Notification.PRIORITY_DEFAULT;
    int visibility = NotificationCompat.VISIBILITY_PRIVATE;
    int smallIcon = R.drawable.tasktray;
    int color = NOTICE_COLOR;
    boolean useCustomLayout = false;
    /**
     * Chosen for each instance when it is created: the important-notices channel if
     * BuildVariant.isOreoOrLater() returns true, otherwise channel_notices.
     */
    String channelId = BuildVariant.isOreoOrLater() ? "channel_important_notices"
            : "channel_notices";
}
