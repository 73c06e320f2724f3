package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.SettingsStore;
import app.device.UrlConfig;
import stubs.ServiceRoutes;
import stubs.StubServer;

/** The version check posts the device to the register host once authenticated; an answer other than [entry] fails it. */
@RunWith(RobolectricTestRunner.class)
public class ClientVersionSenderTest {
    private final String registerHost = UrlConfig.registerHost;

    @After
    public void restore() {
        SettingsStore.commonStore.clear();
        UrlConfig.registerHost = registerHost;
    }

    @Test
    public void aRefusedVersionCheckFailsAndKeepsTheNameToSend() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("devicename_updated", true).commit();
        SettingsStore.commonStore.putString("ARID", "a1");
        SettingsStore.commonStore.putString("SERIALID", "AB-12");
        try (StubServer server = ServiceRoutes.install(new StubServer())) {
            UrlConfig.registerHost = server.host() + ":" + server.port() + "/";

            assertFalse(ClientVersionSender.sendClientVersion(app));

            assertEquals(ServiceRoutes.VERSION_CHECK, server.received.get(0).path);
            String body = new String(server.received.get(0).body, StandardCharsets.UTF_8);
            assertTrue(body, body.startsWith("guid=a1&") && body.endsWith("&idkey=AB12"));
            assertTrue(prefs.getBoolean("devicename_updated", false));
        }
    }

    @Test
    public void theBackgroundSendWaitsForAuthentication() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("devicename_updated", true).commit();
        SettingsStore.commonStore.putString("ARID", "a1");
        try (StubServer server = ServiceRoutes.install(new StubServer())) {
            UrlConfig.registerHost = server.host() + ":" + server.port() + "/";

            ClientVersionSender.sendInBackground(app);
            Thread.sleep(500);
            assertTrue(server.received.isEmpty());

            SettingsStore.commonStore.putString("AUTH_STATUS", "2");
            SettingsStore.commonStore.putString("AUTH_EXPIRE_TIME", "20991231");
            ClientVersionSender.sendInBackground(app);
            for (int i = 0; i < 50 && server.received.isEmpty(); i++) Thread.sleep(100);
            assertEquals(ServiceRoutes.VERSION_CHECK, server.received.get(0).path);
        }
    }
}
