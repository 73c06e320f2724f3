package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.SettingsStore;
import stubs.StubServer;
import stubs.TokenRoute;

/** The token client posts the encrypted serial and builds the login body from the token issued for it. */
@RunWith(RobolectricTestRunner.class)
public class DContentsClientTest {
    @Test
    public void theLoginBodyCarriesTheTokenIssuedForTheSerial() throws Exception {
        try (StubServer server = new StubServer()) {
            TokenRoute tokens = new TokenRoute();
            server.route("/api/token", tokens);
            DContentsClient.ENDPOINT = server.baseUrl() + "/api/token";
            SettingsStore.commonStore.putString("SERIALID", "S-123");
            byte[][] body = new byte[1][];
            DContentsClient.fetchLoginPostData(new DContentsClient.Callback() {
                @Override
                public void onSuccess(byte[] loginPostData) {
                    body[0] = loginPostData;
                }

                @Override
                public void onError() {
                    fail("no token");
                }
            });
            for (int i = 0; i < 100 && body[0] == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            String serial = tokens.issued.keySet().iterator().next();
            assertNotEquals("S-123", serial);
            assertEquals("serial=" + URLEncoder.encode(serial, StandardCharsets.UTF_8) + "&token="
                    + tokens.issued.get(serial) + "&role=GUEST", new String(body[0], StandardCharsets.UTF_8));
        }
    }
}
