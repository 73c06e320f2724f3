package jp.co.obranix.consumer.ifilter.util;

import android.os.Build;

/**
 * Called before each channel is built; notification channels exist from API 26 (O).
 */
public final class NotificationChannelSupport {
    private NotificationChannelSupport() {}

    public static boolean prepare() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
