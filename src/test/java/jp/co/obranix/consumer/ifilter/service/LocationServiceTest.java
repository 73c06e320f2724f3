package jp.co.obranix.consumer.ifilter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One location fix is sent back inside the caller's reply intent, and the wake lock is let go. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private static final String EXTRA_LOCATION = "jp.co.obranix.consumer.ifilter.service.LocationService.EXTRA_LOCATION";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = app.getSystemService(LocationManager.class);

    private Intent request() {
        LocationService.startLocationRequest(app, new Intent().putExtra(
                "jp.co.obranix.consumer.ifilter.service.LocationService.EXTRA_INTENT", new Intent("test.REPLY")));
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        return started;
    }

    private Intent reply() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent i : sent) if ("test.REPLY".equals(i.getAction())) return i;
        return null;
    }

    @Test
    public void aGpsFixIsSentBackInTheReplyIntent() throws Exception {
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        request();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.5);
        fix.setLongitude(139.25);
        for (int i = 0; i < 50 && reply() == null; i++) {
            shadowOf(lm).simulateLocation(fix);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(35.5, ((Location) reply().getParcelableExtra(EXTRA_LOCATION)).getLatitude(), 0);
        for (int i = 0; i < 50 && LocationService.wakeLock.isHeld(); i++) Thread.sleep(100);
        assertFalse(LocationService.wakeLock.isHeld());
    }

    @Test
    public void withLocationOffAnEmptyReplyIsSentAtOnce() {
        // Location off leaves only the always-enabled passive provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, true);
        request();

        assertNull(reply().getParcelableExtra(EXTRA_LOCATION));
        assertFalse(LocationService.wakeLock.isHeld());
    }
}
