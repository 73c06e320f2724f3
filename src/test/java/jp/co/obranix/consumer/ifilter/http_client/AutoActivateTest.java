/*
 * Runs AutoActivate's receiver against local HTTP servers. It then checks what the receiver leaves
 * in the default shared preferences and in SettingsStore.commonStore. The receiver finishes its
 * work on another thread, so each test polls for an expected change for at most 5 seconds (50 ×
 * 100 ms) before asserting. One test is refused through the shared stub routes and checks the
 * retry bookkeeping; the other serves its own reply with cookies and checks that they are applied.
 * Both grant READ_PHONE_STATE, set a network operator and set AUTH_STATUS to "0" before the
 * receiver runs.
 */
package jp.co.obranix.consumer.ifilter.http_client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.SettingsStore;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import app.device.UrlConfig;
import stubs.ServiceRoutes;
import stubs.StubServer;

/** The sign-up server refuses: each refusal is one counted try with a retry a day later; after three, none. */
@RunWith(RobolectricTestRunner.class)
public class AutoActivateTest {
    @After
    public void clearStore() {
        SettingsStore.commonStore.clear();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void refusedSignUpIsRetriedDailyAndGivenUpAfterThreeTries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("44020");
        SettingsStore.commonStore.putString("AUTH_STATUS", "0");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // try-with-resources closes the stub server even when an assertion fails.
        try (StubServer server = ServiceRoutes.install(new StubServer())) {
            UrlConfig.signupUrl = server.baseUrl() + ServiceRoutes.SIGNUP;

            new AutoActivate().onReceive(app, new Intent("ACTIVATE"));
            // Waits until activate_next_time2 becomes nonzero, which marks the first try as
            // recorded.
            for (int i = 0; i < 50 && prefs.getLong("activate_next_time2", 0) == 0; i++) Thread.sleep(100);
            assertEquals(1, server.received.size());
            assertEquals(1, prefs.getInt("activate_count2", 0));
            // The next try is due exactly one day after the last: 24 × 60 × 60 × 1000 = 86,400,000
            // ms added to activate_last_try_time2.
            assertEquals(prefs.getLong("activate_last_try_time2", 0) + 24 * 60 * 60 * 1000L,
                    prefs.getLong("activate_next_time2", 0));

            // With the count already at 3, the receiver must not contact the server. The fixed 300
            // ms wait gives a stray request time to arrive before the request count is checked.
            prefs.edit().putInt("activate_count2", 3).commit();
            new AutoActivate().onReceive(app, new Intent("ACTIVATE"));
            Thread.sleep(300);
            assertEquals(1, server.received.size());
        }
    }

    /** A sign-up reply (written here) with result 0, common_settings and regMgr=1 is applied. */
    @Test
    public void acceptedSignUpAppliesTheCommonSettingsCookie() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("44020");
        SettingsStore.commonStore.putString("AUTH_STATUS", "0");
        // The JSON settings array sent in the common_settings cookie; ARID "a9" is the value the
        // final check reads back from commonStore.
        String settings = "[{\"ARID\":\"a9\",\"ARS_SERVER_HOST\":\"127.0.0.1\",\"ARS_SERVER_PORT\":\"1\","
                + "\"BLOCK_CANCEL_REQUEST_URL\":\"\",\"ENCODE_KEY\":\"k\",\"ENCODE_TYPE\":\"1\","
                + "\"RECEIVER_SERVER_PORT\":\"1\",\"SERIALID\":\"s1\",\"PCNAME\":\"PC1\"}]";
        // Port 0 lets the system pick a free port, which is read back when signupUrl is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/signup", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "result=0");
            exchange.getResponseHeaders().add("Set-Cookie", "regMgr=1");
            // The JSON is URL-encoded so its quotes, commas and spaces fit in a cookie value.
            exchange.getResponseHeaders().add("Set-Cookie", "common_settings=" + URLEncoder.encode(settings, "UTF-8"));
            // The declared length 2 matches the two-byte body "ok".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        try {
            UrlConfig.signupUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/signup";
            new AutoActivate().onReceive(app, new Intent("ACTIVATE"));
            // Polls while the activation state is still -1.
            for (int i = 0; i < 50 && AutoActivate.getActivateState() == -1; i++) Thread.sleep(100);
        } finally {
            // Stopped in finally so the port is released even if the receiver call throws.
            server.stop(0);
        }
        // An accepted sign-up is expected to leave state 2, registration type 1 from regMgr=1,
        // ARID taken from the cookie, and a try count still at 0.
        assertEquals(2, AutoActivate.getActivateState());
        assertEquals(1, AppUtil.getRegistrationType());
        assertEquals("a9", SettingsStore.commonStore.getString("ARID"));
        assertEquals(0, prefs.getInt("activate_count2", 0));
    }
}
