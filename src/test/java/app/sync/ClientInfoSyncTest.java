package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.device.SettingsStore;
import app.device.UrlConfig;
import stubs.ServiceRoutes;
import stubs.StubServer;

/** Client info is posted to the receiver when the device name changed, and not otherwise. */
@RunWith(RobolectricTestRunner.class)
public class ClientInfoSyncTest {
    @After
    public void clearStore() {
        SettingsStore.commonStore.clear();
    }

    @Test
    public void clientVersionIsSentOnlyAfterADeviceNameChange() throws Exception {
        ReflectionHelpers.setStaticField(ClientInfoSync.class, "instance", null); // this test's context
        try (StubServer server = ServiceRoutes.install(new StubServer())) {
            UrlConfig.sendClientVersionUrl = server.baseUrl() + ServiceRoutes.CLIENT_VERSION;
            SettingsStore.commonStore.putString("ARID", "a1");
            SettingsStore.commonStore.putString("AUTH_STATUS", "2");
            SettingsStore.commonStore.putString("AUTH_EXPIRE_TIME", "20991231");
            SettingsStore.commonStore.putString("local_settings_os_version", Build.VERSION.RELEASE);
            SettingsStore.commonStore.putString("local_settings_client_version", "4.93R12");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            prefs.edit().putBoolean("devicename_updated", false).putBoolean("monitoring_updated", false)
                    .putBoolean("granted_location", false).commit();

            ClientInfoSync.getInstance().sync();
            Thread.sleep(500);
            assertTrue(server.received.isEmpty());

            prefs.edit().putBoolean("devicename_updated", true).commit();
            ClientInfoSync.getInstance().sync();
            for (int i = 0; i < 50 && prefs.getBoolean("devicename_updated", true); i++) Thread.sleep(100);
            assertEquals(ServiceRoutes.CLIENT_VERSION, server.received.get(0).path);
            assertTrue(new String(server.received.get(0).body, StandardCharsets.UTF_8).startsWith("arid=a1&"));
        }
    }

    @Test
    public void anEmptyAnswerEndsTheSyncSoTheNextOneRuns() throws Exception {
        ReflectionHelpers.setStaticField(ClientInfoSync.class, "instance", null);
        try (StubServer server = ServiceRoutes.install(new StubServer())) {
            server.route(ServiceRoutes.CLIENT_VERSION, request -> new byte[0]);
            UrlConfig.sendClientVersionUrl = server.baseUrl() + ServiceRoutes.CLIENT_VERSION;
            SettingsStore.commonStore.putString("ARID", "a1");
            SettingsStore.commonStore.putString("AUTH_STATUS", "2");
            SettingsStore.commonStore.putString("AUTH_EXPIRE_TIME", "20991231");
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("devicename_updated", true).putBoolean("monitoring_updated", false)
                    .putBoolean("granted_location", false).commit();

            ClientInfoSync.getInstance().sync();
            for (int i = 0; i < 50 && server.received.isEmpty(); i++) Thread.sleep(100);
            Thread.sleep(300);
            ClientInfoSync.getInstance().sync();
            for (int i = 0; i < 50 && server.received.size() < 2; i++) Thread.sleep(100);
            assertEquals(2, server.received.size());
        }
    }
}
