/*
 * Drives the token client against a local stub server and waits for its asynchronous callback on
 * the Robolectric main looper. One test checks the login body built from the token the stub
 * issued. The other points the client at a path with no route and expects `onError`. `fetch` is
 * shared by both tests; it returns the body, or null when `onError` ran.
 */
package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.SettingsStore;
import stubs.StubServer;
import stubs.TokenRoute;

/** The token client posts the encrypted serial and builds the login body from the token issued for it. */
@RunWith(RobolectricTestRunner.class)
public class DContentsClientTest {
    @After
    public void tearDown() {
        // Overwrites the serial the tests store, so it does not carry over into other tests
        // sharing the store.
        SettingsStore.commonStore.putString("SERIALID", "");
    }

    /** Runs the client and waits for its answer on the main thread: the body, or null after onError. */
    private static byte[][] fetch() throws InterruptedException {
        // One-element arrays let the anonymous callback write results, since captured locals must
        // be effectively final.
        byte[][] body = new byte[1][];
        boolean[] done = new boolean[1];
        DContentsClient.fetchLoginPostData(new DContentsClient.Callback() {
            @Override
            public void onSuccess(byte[] loginPostData) {
                body[0] = loginPostData;
                done[0] = true;
            }

            @Override
            public void onError() {
                done[0] = true;
            }
        });
        // Polls at most 100 times, sleeping 50 ms and advancing the looper 50 ms each time, so a
        // callback has about 5 seconds to arrive before `assertTrue` fails.
        for (int i = 0; i < 100 && !done[0]; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done[0]);
        return body;
    }

    @Test
    public void theLoginBodyCarriesTheTokenIssuedForTheSerial() throws Exception {
        try (StubServer server = new StubServer()) {
            TokenRoute tokens = new TokenRoute();
            server.route("/api/token", tokens);
            // The static endpoint is redirected to the stub route registered just above.
            DContentsClient.ENDPOINT = server.baseUrl() + "/api/token";
            SettingsStore.commonStore.putString("SERIALID", "S-123");
            byte[][] body = fetch();
            // The stub keys issued tokens by the serial it received; this reads the single entry
            // back.
            String serial = tokens.issued.keySet().iterator().next();
            // The posted serial must differ from the stored "S-123", showing that the client
            // transforms it before sending.
            assertNotEquals("S-123", serial);
            assertEquals("serial=" + URLEncoder.encode(serial, StandardCharsets.UTF_8) + "&token="
                    + tokens.issued.get(serial) + "&role=GUEST", new String(body[0], StandardCharsets.UTF_8));
        }
    }

    @Test
    public void noTokenFromTheServerIsAnError() throws Exception {
        try (StubServer server = new StubServer()) {
            // No route is registered for this path, and the test expects the client to end in
            // `onError`, leaving the body null.
            DContentsClient.ENDPOINT = server.baseUrl() + "/api/none";
            SettingsStore.commonStore.putString("SERIALID", "S-123");
            assertNull(fetch()[0]);
        }
    }
}
