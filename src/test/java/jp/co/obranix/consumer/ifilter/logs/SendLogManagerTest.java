package jp.co.obranix.consumer.ifilter.logs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.SettingsStore;
import jp.co.obranix.consumer.ifilter.service.NWJobService;
import stubs.ServiceRoutes;
import stubs.StubServer;

/** A location fix from LocationService is kept and posted to the log receiver by job 2. */
@RunWith(RobolectricTestRunner.class)
public class SendLogManagerTest {
    @After
    public void clearStore() {
        SettingsStore.commonStore.clear();
    }

    @Test
    public void storedFixIsPostedToTheLogReceiver() throws Exception {
        try (StubServer server = ServiceRoutes.install(new StubServer())) {
            SettingsStore.commonStore.putString("ARID", "a1");
            SettingsStore.commonStore.putString("RECEIVER_SERVER_HOST", server.host());
            SettingsStore.commonStore.putString("RECEIVER_SERVER_PORT", String.valueOf(server.port()));
            Location fix = new Location("gps");
            fix.setTime(System.currentTimeMillis());
            fix.setLatitude(35.5);
            fix.setLongitude(139.25);
            new SendLogManager.LocationReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent()
                    .putExtra("jp.co.obranix.consumer.ifilter.service.LocationService.EXTRA_LOCATION", fix));

            NWJobService job = Robolectric.setupService(NWJobService.class);
            SendLogManager.scheduleSend(0, job, null);
            for (int i = 0; i < 50 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(100);

            assertFalse(shadowOf(job).getIsRescheduleNeeded());
            String body = URLDecoder.decode(new String(server.received.get(0).body, StandardCharsets.UTF_8), "UTF-8");
            assertTrue(body.startsWith("arid=a1&locations=[{"));
            assertTrue(body.contains("\"latitude\":35.5"));
        }
    }
}
