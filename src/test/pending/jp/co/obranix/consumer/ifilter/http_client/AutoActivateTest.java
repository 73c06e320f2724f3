package jp.co.obranix.consumer.ifilter.http_client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.SettingsStore;
import app.device.UrlConfig;
import stubs.ServiceRoutes;
import stubs.StubServer;

/** The sign-up server refuses: each refusal is one counted try with a retry a day later; after three, none. */
@RunWith(RobolectricTestRunner.class)
public class AutoActivateTest {
    @Test
    public void refusedSignUpIsRetriedDailyAndGivenUpAfterThreeTries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("44020");
        SettingsStore.commonStore.putString("AUTH_STATUS", "0");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        try (StubServer server = ServiceRoutes.install(new StubServer())) {
            UrlConfig.signupUrl = server.baseUrl() + ServiceRoutes.SIGNUP;

            new AutoActivate().onReceive(app, new Intent("ACTIVATE"));
            for (int i = 0; i < 50 && prefs.getLong("activate_next_time2", 0) == 0; i++) Thread.sleep(100);
            assertEquals(1, server.received.size());
            assertEquals(1, prefs.getInt("activate_count2", 0));
            assertEquals(prefs.getLong("activate_last_try_time2", 0) + 24 * 60 * 60 * 1000L,
                    prefs.getLong("activate_next_time2", 0));

            prefs.edit().putInt("activate_count2", 3).commit();
            new AutoActivate().onReceive(app, new Intent("ACTIVATE"));
            Thread.sleep(300);
            assertEquals(1, server.received.size());
        }
    }
}
