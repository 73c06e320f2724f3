package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.webkit.GeolocationPermissions;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewProvider;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.device.AppState;
import app.device.SettingsStore;
import app.device.UrlConfig;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.ArsFixture;
import jp.co.obranix.consumer.ifilter.ars3client.Auth;
import jp.co.obranix.consumer.ifilter.browser.search.SearchViewActivity;
import jp.co.obranix.consumer.ifilter.preference.BrowserPreferencesActivity;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;

/** The start (splash to browser), the browser's intents and menu, the title bar, keys and the automatic reset. */
@RunWith(RobolectricTestRunner.class)
public class BrowserStartTest {
    @After
    public void tearDown() throws Exception {
        AppState.testMode = false;
        ResetEvent.idleTimeoutEvent(false);
        ResetEvent.setIdleTimeout(300);
        ShadowPausedAsyncTask.reset();
        fakeWebViewProvider(false);
    }

    /**
     * Robolectric has no WebView provider; the few statics the browser reaches through it
     * (GeolocationPermissions, the file chooser's result) get a do-nothing one while on.
     */
    static void fakeWebViewProvider(boolean on) throws Exception {
        ClassLoader loader = WebViewFactoryProvider.class.getClassLoader();
        Object statics = Proxy.newProxyInstance(loader, new Class<?>[] {WebViewFactoryProvider.Statics.class},
                (p, m, a) -> m.getName().equals("parseFileChooserResult") ? new Uri[] {((Intent) a[1]).getData()} : null);
        Object provider = Proxy.newProxyInstance(loader, new Class<?>[] {WebViewFactoryProvider.class},
                (p, m, a) -> m.getName().equals("getStatics") ? statics
                        : m.getName().equals("getGeolocationPermissions") ? new GeolocationPermissions() : null);
        Field field = WebViewFactory.class.getDeclaredField("sProviderInstance");
        field.setAccessible(true);
        field.set(null, on ? provider : null);
    }

    static BrowserActivity open(String url) throws Exception {
        fakeWebViewProvider(true);
        authenticatedToday();
        return Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
    }

    /** The licence was asked today, so bringing the browser to the front asks no more. */
    public static void authenticatedToday() {
        SettingsStore.commonStore.putLong("AUTH_LAST_UPDATE", System.currentTimeMillis());
    }

    /** The launcher's splash hands its intent to the browser after its delay; the browser shows one tab under its title bar. */
    @Test
    public void launcherOpensTheBrowserWithATab() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, next).setup().get();
        assertEquals(1, browser.getTabControl().getTabCount());
        assertNotNull(browser.findViewById(R.id.star));
        assertEquals(BrowserSettings.getInstance(browser).getHomePage(), shadowOf(browser.getTopWindow()).getLastLoadedUrl());
    }

    /** A later launch in the same process goes to the browser at once, and the splash ends. */
    @Test
    public void aLaterLaunchGoesStraightToTheBrowser() {
        AppState.testMode = true;
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals(BrowserActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** A VIEW intent to the running browser loads its page; the time-limit intent puts the block page in the tab. */
    @Test
    public void intentsLoadThePageAndTheTimeLimitBlockPage() throws Exception {
        BrowserActivity browser = open("http://first.example/");
        browser.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://second.example/")));
        assertEquals("http://second.example/", shadowOf(browser.getTopWindow()).getLastLoadedUrl());
        browser.onNewIntent(new Intent("ACTION_INTENT.FORCE_TIMER_BLOCK_PAGE"));
        assertEquals("BLOCK_PAGE", browser.getTopWindow().getTag());
        assertTrue(shadowOf(browser.getTopWindow()).getLastLoadDataWithBaseURL().baseUrl.startsWith("file:///android_asset/block"));
        assertEquals(1, browser.getTabControl().getTabCount());
    }

    private static Intent started(ShadowApplication app, String action) {
        Intent intent;
        do {
            intent = app.getNextStartedActivity();
        } while (!action.equals(intent.getAction()));
        return intent;
    }

    /** The intents the app sends the browser: the auto block page, a notice, the licence page, a finished download, the activation. */
    @Test
    public void intentsFromTheAppReachTheBrowser() throws Exception {
        BrowserActivity browser = open("http://first.example/");
        ShadowApplication app = shadowOf(browser.getApplication());
        NotificationHelper.startAutoBlockPage(5);
        browser.onNewIntent(started(app, "ACTION_INTENT.AUTO_BLOCK_PAGE"));
        assertEquals("BLOCK_PAGE", browser.getTopWindow().getTag());
        assertEquals(5, Tab.getStage(browser.getTabControl().getCurrentTab()));
        NotificationHelper.showSnackbar(R.string.wait_1min, 0);
        browser.onNewIntent(started(app, "ACTION.SHOW_SNACKBAR"));
        assertEquals(browser.getString(R.string.wait_1min), ShadowToast.getTextOfLatestToast());
        browser.onNewIntent(new Intent("ACTION_INTENT.LICENSE"));
        assertEquals(UrlConfig.purchasingUrl, shadowOf(browser.getTopWindow()).getLastLoadedUrl());
        browser.onNewIntent(new Intent("ACTION.NOTIFY_DOWNLOAD").putExtra("extra_download_id", 7L));
        assertEquals(browser.getString(R.string.download_complete), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        browser.onNewIntent(new Intent("ACRION_INTENT_ACTIVATE"));
        assertEquals(ForceSetPermissionActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    /** The menu opens the browser settings, which nothing else starts, with the page shown for the home page's button. */
    @Test
    public void menuOpensBrowserSettings() throws Exception {
        BrowserActivity browser = open("http://first.example/");
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.browser_preferences_menu_id));
        Intent settings = shadowOf(browser).getNextStartedActivity();
        assertEquals(BrowserPreferencesActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("http://first.example/", settings.getStringExtra("currentPage"));
    }

    /** The URL field opens the search box on the URL, selected; a long Back there opens the history, a submitted address loads in the tab, submitted words are searched with Google. */
    @Test
    public void urlFieldOpensTheSearchBoxAndFollowsItsResults() throws Exception {
        BrowserActivity browser = open("http://first.example/");
        browser.onPageStarted(browser.getTopWindow(), "http://first.example/", null);
        browser.findViewById(R.id.title_bg).performClick();
        Intent box = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(SearchViewActivity.class.getName(), box.getComponent().getClassName());
        assertEquals("http://first.example/", box.getData().toString());
        assertTrue(box.getBooleanExtra(SearchViewActivity.SELECT_ALL, false));
        shadowOf(browser).receiveResult(box, Activity.RESULT_OK, new Intent("ACTION_OPEN_HISTORY"));
        assertEquals(BrowserHistoryPage.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        browser.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "http://typed.example/"));
        assertEquals("http://typed.example/", shadowOf(browser.getTopWindow()).getLastLoadedUrl());
        browser.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ferry timetable winter"));
        assertEquals("https://www.google.com/search?q=ferry%20timetable%20winter", shadowOf(browser.getTopWindow()).getLastLoadedUrl());
        assertEquals(1, browser.getTabControl().getTabCount());
    }

    /** The title bar's back button goes back in the page; an unhandled menu key reaches the activity. */
    @Test
    public void titleBarBackAndUnhandledKeys() throws Exception {
        BrowserActivity browser = open("http://first.example/");
        shadowOf(browser.getTopWindow()).setCanGoBack(true);
        browser.findViewById(R.id.back).performClick();
        assertEquals(1, shadowOf(browser.getTopWindow()).getGoBackInvocations());
        Tab tab = browser.getTabControl().getCurrentTab();
        shadowOf(tab.getWebView()).getWebViewClient().onUnhandledKeyEvent(tab.getWebView(), new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(browser.isMenuDown());
    }

    /** DPAD_CENTER on a focused checkbox or radio (the page's script answers "check") is replayed to the page as BUTTON_A. */
    @Test
    public void centerKeyOnACheckboxIsReplayedAsButtonA() throws Exception {
        BrowserActivity browser = open("http://first.example/");
        WebView view = browser.getTopWindow();
        int[] replayed = {0};
        Object delegate = Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[] {WebViewProvider.ViewDelegate.class},
                (p, m, a) -> m.getName().equals("onKeyDown") ? (replayed[0] = (int) a[0]) > 0 : null);
        Field provider = WebView.class.getDeclaredField("mProvider");
        provider.setAccessible(true);
        provider.set(view, Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[] {WebViewProvider.class},
                (p, m, a) -> m.getName().equals("getViewDelegate") ? delegate : null));
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideKeyEvent(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"check\"");
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, replayed[0]);
    }

    /** The star on a page not yet bookmarked adds it (not with an empty title); on a bookmarked page it opens the edit page (code 3), which saves the new title. */
    @Test
    public void starAddsTheBookmarkThenEditsIt() throws Exception {
        BrowserActivity browser = open("http://a.example/x");
        browser.onPageStarted(browser.getTopWindow(), "http://a.example/x", null);
        CheckBox star = browser.findViewById(R.id.star);
        star.performClick();
        Intent page = shadowOf(browser).getNextStartedActivityForResult().intent;
        AddBookmarkPage add = Robolectric.buildActivity(AddBookmarkPage.class, page).setup().get();
        EditText title = add.findViewById(R.id.title);
        title.setText(" ");
        add.findViewById(R.id.ok).performClick();
        assertFalse(add.isFinishing());
        title.setText("Fish market");
        add.findViewById(R.id.ok).performClick();
        assertEquals("Fish market", Bookmarks.getBookmark(browser.getContentResolver(), "http://a.example/x", null).getString("title"));
        shadowOf(browser).receiveResult(page, Activity.RESULT_OK, null);
        assertTrue(star.isChecked());
        star.performClick();
        ShadowActivity.IntentForResult edit = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(3, edit.requestCode);
        AddBookmarkPage editor = Robolectric.buildActivity(AddBookmarkPage.class, edit.intent).setup().get();
        ((EditText) editor.findViewById(R.id.title)).setText("Fish market, north gate");
        editor.findViewById(R.id.ok).performClick();
        assertEquals("Fish market, north gate", Bookmarks.getBookmark(browser.getContentResolver(), "http://a.example/x", null).getString("title"));
    }

    /** A forced reset clears history and leaves one fresh home tab in place of the open ones. */
    @Test
    public void forcedResetLeavesOneFreshTab() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BrowserActivity browser = open("http://first.example/");
        browser.openTabToHomePage();
        Tab old = browser.getTabControl().getCurrentTab();
        ContentValues row = new ContentValues();
        row.put("url", "http://visited.example/");
        row.put("visits", 1);
        browser.getContentResolver().insert(UrlConfig.bookmarksUri, row);
        ResetEvent.forceReset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, browser.getTabControl().getTabCount());
        assertNotSame(old, browser.getTabControl().getCurrentTab());
        assertTrue(!ResetTask.isRunning());
        assertEquals(0, history(browser));
    }

    /** A licence the server withdraws resets the browser, whose UI update (sent while it is in front) hides the d-contents button with the token status. */
    @Test
    public void browserUiUpdateAfterALostLicenceHidesTheContentsButton() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (ArsFixture ars = new ArsFixture().licensed()) {
            SettingsStore.commonStore.putString("soho_commonset_use_d_contents", "1");
            BrowserActivity browser = open("http://first.example/");
            View button = browser.findViewById(R.id.dcontents);
            assertEquals(View.VISIBLE, button.getVisibility());
            new Auth(browser).authenticate(null);
            browser.onNewIntent(started(shadowOf(browser.getApplication()), "ACTION.UPDATE_BROWSER_UI"));
            assertEquals(View.GONE, button.getVisibility());
        }
    }

    /** With the idle reset turned on as the settings applier does (idle time 1 s), the idle check clears the history once that time has passed. */
    @Test
    public void idleTimeoutResetsTheBrowser() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BrowserActivity browser = open("http://first.example/");
        ContentValues row = new ContentValues();
        row.put("url", "http://visited.example/");
        row.put("visits", 1);
        browser.getContentResolver().insert(UrlConfig.bookmarksUri, row);
        ResetEvent.setIdleTimeout(1);
        ResetEvent.idleTimeoutEvent(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The check runs every 5 s on the timer's own thread.
        for (int i = 0; i < 80 && history(browser) > 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, history(browser));
        assertEquals(1, browser.getTabControl().getTabCount());
    }

    private static int history(BrowserActivity browser) {
        try (Cursor c = browser.getContentResolver().query(UrlConfig.bookmarksUri, null, null, null, null)) {
            return c.getCount();
        }
    }
}
