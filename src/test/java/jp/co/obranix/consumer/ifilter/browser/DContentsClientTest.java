package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebViewProvider;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.device.CommonSettings;
import app.device.SettingsStore;
import app.device.UrlConfig;
import jp.co.obranix.business.ifilter.gpr.R;
import stubs.StubServer;
import stubs.TokenRoute;

/** The title bar's contents button gets a token for the encrypted serial and posts the login data in the current tab. */
@RunWith(RobolectricTestRunner.class)
public class DContentsClientTest {
    private BrowserActivity browser;

    @After
    public void tearDown() throws Exception {
        BrowserStartTest.fakeWebViewProvider(false);
        SettingsStore.commonStore.clear();
    }

    /** A licensed browser with the contents service on; the button's click, and the tab's posts (URL, data) once the client answers. */
    private List<Object[]> click(String endpoint) throws Exception {
        SettingsStore.commonStore.putString("ARID", "0123456789abcdef0123456789abcdef");
        SettingsStore.commonStore.putInt("AUTH_STATUS", 2);
        SettingsStore.commonStore.putString("AUTH_EXPIRE_TIME", "20991231");
        SettingsStore.commonStore.putString("SERIALID", "AB12-CD34");
        SettingsStore.commonStore.putInt(CommonSettings.useDContentsKey, 1);
        DContentsClient.ENDPOINT = endpoint;
        browser = BrowserStartTest.open("http://start.example/");
        List<Object[]> posts = new ArrayList<>();
        Field provider = WebView.class.getDeclaredField("mProvider");
        provider.setAccessible(true);
        provider.set(browser.getTopWindow(), Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[] {WebViewProvider.class},
                (p, m, a) -> {
                    if (m.getName().equals("postUrl")) posts.add(a);
                    return null;
                }));
        int toasts = ShadowToast.shownToastCount();
        browser.findViewById(R.id.dcontents).performClick();
        for (int i = 0; i < 100 && posts.isEmpty() && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return posts;
    }

    @Test
    public void theButtonPostsTheLoginDataWithTheTokenIssuedForTheSerial() throws Exception {
        try (StubServer server = new StubServer()) {
            TokenRoute tokens = new TokenRoute();
            server.route("/api/token", tokens);
            UrlConfig.dContentsLoginUrl = server.baseUrl() + "/d_contents/login";
            List<Object[]> posts = click(server.baseUrl() + "/api/token");
            assertEquals(1, tokens.issued.size());
            String serial = tokens.issued.keySet().iterator().next();
            assertNotEquals("AB12-CD34", serial);
            assertEquals(UrlConfig.dContentsLoginUrl, posts.get(0)[0]);
            assertEquals("serial=" + URLEncoder.encode(serial, StandardCharsets.UTF_8) + "&token="
                    + tokens.issued.get(serial) + "&role=GUEST", new String((byte[]) posts.get(0)[1], StandardCharsets.UTF_8));
            assertTrue(PreferenceManager.getDefaultSharedPreferences(browser).getLong("d_contents_token_time", -1) > 0);
        }
    }

    @Test
    public void noTokenFromTheServerShowsTheNetworkErrorAndPostsNothing() throws Exception {
        try (StubServer server = new StubServer()) {
            assertTrue(click(server.baseUrl() + "/api/none").isEmpty());
            assertEquals(browser.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        }
    }
}
