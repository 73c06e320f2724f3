package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.os.Looper;

import app.device.FilterSettings;
import app.device.SettingsStore;
import app.device.UrlConfig;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.ArsFixture;
import jp.co.obranix.consumer.ifilter.ars3client.BlockPageGenerator;
import jp.co.obranix.consumer.ifilter.util.Md5Hasher;
import stubs.ArsRoutes;
import stubs.StubServer;

/** The filtering gate of a tab's navigations (each registration/licence state, rating) and the block page's actions. */
@RunWith(RobolectricTestRunner.class)
public class TabGateTest {
    private static final String KEY = "TEST-ENCODE-KEY";
    private StubServer server;

    @After
    public void tearDown() throws Exception {
        BrowserStartTest.fakeWebViewProvider(false);
        if (server != null) server.close();
        SettingsStore.commonStore.clear();
        SettingsStore.filterStore.clear();
        SettingsStore.bookmark.clear();
        SettingsStore.exceptStore.clear();
    }

    /** The licensed state, written by the test's own setup. */
    private static void licensed(int status, String expiry) {
        SettingsStore.commonStore.putString("ARID", "0123456789abcdef0123456789abcdef");
        SettingsStore.commonStore.putString("HDID", "hdid-1");
        SettingsStore.commonStore.putInt("AUTH_STATUS", status);
        SettingsStore.commonStore.putString("AUTH_EXPIRE_TIME", expiry);
    }

    /** The page a navigation to url in a fresh tab ends on, with the tab's tag. */
    private static WebView navigate(String url) throws Exception {
        WebView view = BrowserStartTest.open("http://start.example/").getTopWindow();
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        return view;
    }

    private static void assertPage(String page, String url) throws Exception {
        WebView view = navigate(url);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        assertEquals("USER_REGIST_PAGE", view.getTag());
    }

    @Test
    public void registrationAndLicenceStatesLeadToTheirPages() throws Exception {
        assertPage(UrlConfig.signupUrl, "http://news.example/");
        licensed(2, "20000101");
        assertEquals(UrlConfig.purchasingUrl, shadowOf(navigate("http://news.example/")).getLastLoadedUrl());
        licensed(5, "20991231");
        assertPage(UrlConfig.licenseInvalidUrl, "http://news.example/");
        licensed(4, "20991231");
        assertPage(UrlConfig.signupUrl, "http://news.example/");
    }

    /** A licensed tab asks the rating server; a blocked host gets the block page, the app's own host is not rated. */
    @Test
    public void blockedUrlGetsTheBlockPageAndAllowedHostSkipsRating() throws Exception {
        server = new StubServer();
        ArsRoutes.register(server, KEY);
        licensed(2, "20991231");
        SettingsStore.commonStore.putString("ENCODE_KEY", KEY);
        SettingsStore.commonStore.putString("ENCODE_TYPE", "1");
        SettingsStore.commonStore.putString("ARS_SERVER_HOST", server.host());
        SettingsStore.commonStore.putString("ARS_SERVER_PORT", String.valueOf(server.port()));
        SettingsStore.filterStore.putInt("soho_filter_version", 3);
        SettingsStore.commonStore.putInt("soho_common_version", 2);
        Browser.arsCryption.setKey(KEY);
        WebView view = navigate("http://adult.example/page");
        assertEquals("BLOCK_PAGE_ONPAGE", view.getTag());
        assertTrue(BlockPageGenerator.isBlockPageUrl(shadowOf(view).getLastLoadDataWithBaseURL().baseUrl));
        int asked = server.received.size();
        assertTrue(server.received.stream().anyMatch(r -> r.path.endsWith("/rating")));
        view = navigate("http://" + UrlConfig.host + "info");
        assertEquals("NORMAL_PAGE", view.getTag());
        assertEquals(asked, server.received.size());
    }

    /** The safe-search gate: with strict safe filtering a licensed tab reloads a Google search with safe=strict, lets the strict page pass, and gives Bing the strict cookie. */
    @Test
    public void searchPagesAreReloadedWithStrictSafeSearch() throws Exception {
        try (ArsFixture ars = new ArsFixture().licensed()) {
            SettingsStore.filterStore.putInt("soho_filterset_safefilter_mode", 2);
            WebView view = navigate("https://www.google.com/search?q=a&safe=off");
            assertEquals("https://www.google.com/search?q=a&safe=strict", shadowOf(view).getLastLoadedUrl());
            view.loadUrl("about:blank");
            shadowOf(view).getWebViewClient().onPageStarted(view, "https://www.google.com/search?q=a&safe=strict", null);
            assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
            view = navigate("https://www.bing.com/search?q=a");
            assertEquals("https://www.bing.com/search?q=a", shadowOf(view).getLastLoadedUrl());
            assertTrue(CookieManager.getInstance().getCookie("https://www.bing.com/").contains("ADLT=STRICT"));
        }
    }

    /** The request title on a block page submits the cancel request, within the 1-minute cooldown only renames the page. */
    @Test
    public void blockPageRequestTitleSubmitsTheCancelRequestOutsideTheCooldown() throws Exception {
        BrowserActivity browser = BrowserStartTest.open("http://start.example/");
        browser.onNewIntent(new Intent("ACTION_INTENT.FORCE_TIMER_BLOCK_PAGE"));
        WebView view = browser.getTopWindow();
        shadowOf(view).getWebViewClient().onPageStarted(view, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl, null);
        assertTrue(browser.getTabControl().getCurrentTab().isBlocked());
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, BlockPageGenerator.getRequestTitle());
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("cancelRequestForm"));
        PreferenceManager.getDefaultSharedPreferences(browser).edit().putLong("app_cancel_request_time", System.currentTimeMillis()).commit();
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, BlockPageGenerator.getRequestTitle());
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("document.title"));
        assertEquals(browser.getString(R.string.wait_1min), ShadowToast.getTextOfLatestToast());
    }

    /** The auth title reads the block page's password; the group password pauses filtering and loads the blocked page. */
    @Test
    public void blockPagePasswordLoadsTheBlockedPage() throws Exception {
        SettingsStore.filterStore.putString(FilterSettings.groupPassword, Md5Hasher.md5Hex("secret"));
        BrowserActivity browser = BrowserStartTest.open("http://start.example/");
        browser.onNewIntent(new Intent("ACTION_INTENT.FORCE_TIMER_BLOCK_PAGE"));
        WebView view = browser.getTopWindow();
        shadowOf(view).getWebViewClient().onPageStarted(view, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl, null);
        view.loadUrl("about:blank");
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, BlockPageGenerator.getAuthTitle());
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("password_text"));
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"secret\"");
        for (int i = 0; i < 50 && !"http://start.example/".equals(shadowOf(view).getLastLoadedUrl()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("http://start.example/", shadowOf(view).getLastLoadedUrl());
        assertTrue(SettingsStore.commonStore.getLong("BLOCK_CANECL_TIMER") > 0);
    }

    /** The setup-finished page hands the sign-up cookie to the ARS initialisation: its settings are stored, the licence asked, every settings group fetched. */
    @Test
    public void setupFinishedPageStartsTheArsInitialisation() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (ArsFixture ars = new ArsFixture()) {
            BrowserActivity browser = BrowserStartTest.open("http://start.example/");
            String arid = "fedcba9876543210fedcba9876543210";
            CookieManager.getInstance().setCookie(UrlConfig.setupOkUrl, "common_settings=[{\"ARID\":\"" + arid
                    + "\",\"ARS_SERVER_HOST\":\"" + ars.server.host() + "\",\"ARS_SERVER_PORT\":\"" + ars.server.port()
                    + "\",\"BLOCK_CANCEL_REQUEST_URL\":\"\",\"ENCODE_KEY\":\"" + ArsFixture.KEY + "\",\"ENCODE_TYPE\":\"1\""
                    + ",\"RECEIVER_SERVER_PORT\":\"80\",\"SERIALID\":\"AB12-CD34\",\"PCNAME\":\"PC1\"}]");
            WebView view = browser.getTopWindow();
            shadowOf(view).getWebViewClient().onPageFinished(view, UrlConfig.setupOkUrl);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(arid, ars.request("/soho/auth").get("arid"));
            assertEquals("PC1", PreferenceManager.getDefaultSharedPreferences(browser).getString("devicename", null));
            assertEquals(2, SettingsStore.filterStore.getInt("soho_filterset_safefilter_mode"));
        } finally {
            ShadowPausedAsyncTask.reset();
        }
    }

    /** A page the user opens after a block page is a normal page again and goes into the history. */
    @Test
    public void aPageOpenedAfterABlockPageIsNormalAndRecorded() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (ArsFixture ars = new ArsFixture().licensed()) {
            SettingsStore.commonStore.putString("BLOCK_CANCEL_REQUEST_URL", "http://cancel.example/cancel_request");
            SettingsStore.filterStore.putInt("soho_filter_version", 3); // the server's settings are held: no schedule comes with the ratings
            SettingsStore.commonStore.putInt("soho_common_version", 2);
            BrowserActivity browser = BrowserStartTest.open("http://start.example/");
            WebView view = browser.getTopWindow();
            shadowOf(view).getWebViewClient().onPageStarted(view, "http://casino.example/", null);
            assertEquals("BLOCK_PAGE_ONPAGE", view.getTag());
            browser.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "http://news.example/"));
            shadowOf(view).getWebViewClient().onPageStarted(view, "http://news.example/", null);
            shadowOf(view).getWebViewClient().onPageFinished(view, "http://news.example/");
            assertEquals("NORMAL_PAGE", view.getTag());
            try (Cursor rows = browser.getContentResolver().query(UrlConfig.bookmarksUri, null, "url = ?", new String[] {"http://news.example/"}, null)) {
                assertEquals(1, rows.getCount());
            }
        } finally {
            ShadowPausedAsyncTask.reset();
        }
    }

    /** A link is rated with the page the tab was on as its referer. */
    @Test
    public void aLinkIsRatedWithThePageBeforeAsReferer() throws Exception {
        try (ArsFixture ars = new ArsFixture().licensed()) {
            WebView view = navigate("http://a.example/");
            shadowOf(view).getWebViewClient().onPageStarted(view, "http://b.example/", null);
            StubServer.Request rating = ars.server.received.stream().filter(r -> r.path.endsWith("/rating")).reduce((a, b) -> b).get();
            assertEquals("http://b.example/", ars.ars.decode(rating.body).get("url"));
            assertEquals("http://a.example/", ars.ars.decode(rating.body).get("referer"));
        }
    }
}
