package jp.co.obranix.consumer.ifilter.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Color;

import variant.BuildVariant;
import jp.co.obranix.business.ifilter.gpr.R;

/**
 * Parameter holder for notification details
 */
class NotificationParams {
    /**
     * Alpha is 0, so these colors are fully transparent in their ARGB value.
     */
    static final int IMPORTANT_COLOR = Color.argb(0,
            0,
            119,
            204);

    static final int NOTICE_COLOR = Color.argb(0,
            7,
            130,
            93);

    CharSequence title;
    CharSequence text;
    int notificationId;
    PendingIntent contentIntent;
    PendingIntent fullScreenIntent;
    s.m_2.a_2 action;
    s.m_2.e_2 style;
    boolean autoCancel = false;
    boolean onlyAlertOnce = false;
    int priority = Notification.PRIORITY_DEFAULT;
    int importance = 0;
    int smallIcon = R.drawable.tasktray;
    int color = NOTICE_COLOR;
    boolean useCustomLayout = false;
    /**
     * Fixed when the object is created; callers overwrite it for the monitoring, in-use and
     * important channels.
     */
    String channelId = BuildVariant.isOreoOrLater() ? "channel_important_notices"
            : "channel_notices";
}
