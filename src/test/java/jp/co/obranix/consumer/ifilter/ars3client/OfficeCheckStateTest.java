package jp.co.obranix.consumer.ifilter.ars3client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import jp.co.obranix.consumer.ifilter.browser.Browser;

/** The office check starts when the server's settings switch the cancel server on. */
@RunWith(RobolectricTestRunner.class)
public class OfficeCheckStateTest {
    private ArsFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new ArsFixture();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        fixture.close();
    }

    private void applyCancelServer() {
        ArsSettingsApplier.applyOptions("soho_filterset_use_cancel_server:1\r\nsoho_filterset_cancel_server_host:" + fixture.server.host()
                + "\r\nsoho_filterset_cancel_server_port:" + fixture.server.port() + "\r\n");
    }

    @Test
    public void officeServerRefusesSoTheDeviceIsOutOfTheOffice() {
        fixture.licensed();
        applyCancelServer();
        assertEquals(1, Browser.checkOffice.getState());
        assertEquals(ArsFixture.ARID, fixture.request("/check_office").get("arid"));
    }

    @Test
    public void withoutLicenceTheCheckIsDisabledAndSendsNothing() {
        applyCancelServer();
        assertEquals(0, Browser.checkOffice.getState());
        assertTrue(fixture.paths().isEmpty());
    }
}
