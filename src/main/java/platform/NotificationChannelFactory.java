/*
 * Wraps the NotificationChannel constructor in a static factory, and the private constructor keeps
 * the class from being instantiated.
 */
package platform;

import android.app.NotificationChannel;

/**
 * Builds the app's notification channels (API 26+).
 */
public final class NotificationChannelFactory {
    private NotificationChannelFactory() {}

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
