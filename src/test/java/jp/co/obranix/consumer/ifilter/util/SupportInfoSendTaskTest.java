package jp.co.obranix.consumer.ifilter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.device.UrlConfig;
import stubs.ServiceRoutes;
import stubs.StubServer;

/** The support report is sent gzipped to the support receiver, and the person is told it went. */
@RunWith(RobolectricTestRunner.class)
public class SupportInfoSendTaskTest {
    private final String supportInfoUrl = UrlConfig.supportInfoUrl;

    @After
    public void restore() {
        UrlConfig.supportInfoUrl = supportInfoUrl;
    }

    @Test
    public void reportIsPostedAndSuccessShown() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (StubServer server = ServiceRoutes.install(new StubServer())) {
            UrlConfig.supportInfoUrl = server.baseUrl() + ServiceRoutes.SUPPORT_INFO;
            new SupportInfoSendTask(activity).execute();
            for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(ServiceRoutes.SUPPORT_INFO, server.received.get(0).path);
            assertTrue(new String(server.received.get(0).body, StandardCharsets.ISO_8859_1).contains("name=\"attach_file\""));
        }
        assertEquals(activity.getString(jp.co.obranix.business.ifilter.gpr.R.string.success), ShadowToast.getTextOfLatestToast());
    }
}
