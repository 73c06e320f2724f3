/*
 * Relies on Robolectric creating the manifest's application before the test runs. It then checks
 * that AppState.appContext is that same instance and that each of the three notification channel
 * ids exists.
 */
package jp.co.obranix.consumer.ifilter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.AppState;

/** The manifest's application class sets the context and makes the notification channels at process start. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    public void processStartSetsTheAppContextAndChannels() {
        Context app = RuntimeEnvironment.getApplication();
        assertSame(app, AppState.appContext);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (String id : new String[] {"channel_in_use", "channel_notices", "channel_important_notices"}) {
            // getNotificationChannel returns null for an unknown id, so a missing channel fails
            // with its id as the message.
            assertNotNull(id, nm.getNotificationChannel(id));
        }
    }
}
