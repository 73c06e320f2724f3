package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.util.Pair;
import android.widget.EditText;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.device.CommonSettings;
import app.device.FilterSettings;
import app.device.SettingsStore;
import app.device.UrlConfig;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.ArsFixture;
import jp.co.obranix.consumer.ifilter.http_client.DownloadUtil;
import jp.co.obranix.consumer.ifilter.preference.BrowserPreferencesActivity;

/** What a tab's page asks of the browser: history, set-up completion, errors, downloads, windows, dialogs, file chooser, console. */
@RunWith(RobolectricTestRunner.class)
public class TabPageTest {
    private BrowserActivity browser;
    private WebView view;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void setUp() throws Exception {
        browser = BrowserStartTest.open("http://start.example/");
        view = browser.getTopWindow();
        client = shadowOf(view).getWebViewClient();
        chrome = shadowOf(view).getWebChromeClient();
    }

    @After
    public void tearDown() throws Exception {
        BrowserStartTest.fakeWebViewProvider(false);
        ShadowPausedAsyncTask.reset();
        PreferenceManager.getDefaultSharedPreferences(browser).edit().clear().commit();
        BrowserSettings.getInstance(browser).syncSharedPreferences(browser, PreferenceManager.getDefaultSharedPreferences(browser));
        SettingsStore.commonStore.clear();
    }

    private static AlertDialog click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** A finished page is counted in the provider's history and handed back as a visited link. */
    @Test
    public void finishedPageIsRecordedAndVisited() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The server's cancel-request address, which history leaves out.
        SettingsStore.commonStore.putString("BLOCK_CANCEL_REQUEST_URL", "http://cancel.example/cancel_request");
        client.onPageFinished(view, "http://www.example.com/page");
        shadowOf(Looper.getMainLooper()).idle();
        String[][] visited = new String[1][];
        chrome.getVisitedHistory(urls -> visited[0] = urls);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[http://www.example.com/page]", java.util.Arrays.toString(visited[0]));
    }

    /** The set-up-finished page clears the way back and starts the settings sync. */
    @Test
    public void setupFinishedPageStartsTheSync() {
        ShadowPausedAsyncTask.overrideExecutor(r -> { });
        client.onPageFinished(view, UrlConfig.setupOkUrl);
        assertEquals("HISTORY_CLEAR", view.getTag());
        assertTrue(shadowOf(view).wasClearHistoryCalled());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    /** A failed page shows the error dialog; a client certificate request with nothing stored is cancelled. */
    @Test
    public void errorsAndClientCertificates() {
        // the store is a process-wide singleton: an earlier test of the run may have filled it
        org.robolectric.util.ReflectionHelpers.setStaticField(app.cert.CertManager.class, "instance", null);
        client.onReceivedError(view, WebViewClient.ERROR_TIMEOUT, "timed out", "http://slow.example/");
        assertEquals("ERROR", view.getTag());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        boolean[] cancelled = {false};
        client.onReceivedClientCertRequest(view, new ClientCertRequest() {
            public String[] getKeyTypes() { return null; }
            public Principal[] getPrincipals() { return null; }
            public String getHost() { return "certs.example"; }
            public int getPort() { return 443; }
            public void proceed(PrivateKey k, X509Certificate[] c) { }
            public void ignore() { }
            public void cancel() { cancelled[0] = true; }
        });
        assertTrue(cancelled[0]);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** An SSL error on the shown tab asks the user, who may go on; an HTTP auth request takes the typed name and password. */
    @Test
    public void sslWarningAndHttpAuthentication() {
        boolean[] proceeded = {false};
        client.onReceivedSslError(view, new SslErrorHandler() {
            public void proceed() { proceeded[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", (Date) null, null), "https://self.example/"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(proceeded[0]);
        String[] credentials = new String[2];
        client.shouldInterceptRequest(view, request("http://intra.example/docs/", true));
        client.onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
            public boolean useHttpAuthUsernamePassword() { return false; }
            public void proceed(String user, String password) { credentials[0] = user; credentials[1] = password; }
        }, "intra.example", "Staff");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username_edit)).setText("ann");
        ((EditText) dialog.findViewById(R.id.password_edit)).setText("pw");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[ann, pw]", java.util.Arrays.toString(credentials));
    }

    /** Once the office check answers "out of the office", an embedded YouTube player in a frame is answered empty and the page rewrites it as a link; in the office it passes. */
    @Test
    public void youTubeEmbedIsReplacedOutOfTheOffice() throws Exception {
        try (ArsFixture ars = new ArsFixture().licensed()) {
            SettingsStore.filterStore.putInt(FilterSettings.useCancelServer, 1);
            assertEquals(1, Browser.checkOffice.check());
            WebResourceResponse response = client.shouldInterceptRequest(view, request("https://www.youtube.com/embed/abc", false));
            assertEquals("image/png", response.getMimeType());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("replace YouTube"));
            Browser.checkOffice.setState(2);
            assertNull(client.shouldInterceptRequest(view, request("https://www.youtube.com/embed/abc", false)));
        }
    }

    /** A page asking for the location without the app's permission asks the system (code 6); once granted, the user is asked. */
    @Test
    public void locationPromptAfterThePermission() {
        boolean[] allowed = {false};
        chrome.onGeolocationPermissionsShowPrompt("https://map.example/", (origin, allow, retain) -> allowed[0] = allow);
        assertEquals(6, shadowOf(browser).getLastRequestedPermission().requestCode);
        shadowOf(browser.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        browser.onRequestPermissionsResult(6, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {0});
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(allowed[0]);
    }

    /** A .p12 link goes to the download listener, not the page (here refused: downloads are off for the licensed device). */
    @Test
    public void p12LinkGoesToTheDownloadListener() {
        SettingsStore.commonStore.putString("ARID", "0123456789abcdef0123456789abcdef");
        SettingsStore.commonStore.putInt("AUTH_STATUS", 2);
        assertTrue(client.shouldOverrideUrlLoading(view, "http://" + UrlConfig.host + "certs/device.p12"));
        assertEquals(browser.getString(R.string.download_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals("http://start.example/", shadowOf(view).getLastLoadedUrl());
    }

    /** A blob: link is fetched by the page, which hands the data to the tab's bridge; it is saved under its name. */
    @Test
    public void blobDownloadIsSavedWithItsName() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        shadowOf(view).getDownloadListener().onDownloadStart("blob:http://start.example/1234", "UA", null, "text/plain", 5);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("'blob:http://start.example/1234'"));
        // the page's script answers through the name the tab registered
        ((DownloadUtil.BlobDownloadBridge) shadowOf(view).getJavascriptInterface("BlobInterface"))
                .convertBlobToDataUri("data:text/plain;base64,SGVsbG8=", "blob.txt", "false");
        DownloadManager dm = browser.getSystemService(DownloadManager.class);
        for (int i = 0; i < 50 && shadowOf(dm).getCompletedDownloadsCount() < 1; i++) Thread.sleep(100);
        assertEquals("Hello", new String(Files.readAllBytes(new File(downloads, "blob.txt").toPath())));
    }

    /** With downloads allowed on the licensed device, an http link goes to the DownloadManager under its disposition name. */
    @Test
    public void httpDownloadIsEnqueued() {
        SettingsStore.commonStore.putString("ARID", "0123456789abcdef0123456789abcdef");
        SettingsStore.commonStore.putInt("AUTH_STATUS", 2);
        SettingsStore.commonStore.putInt(CommonSettings.downloadEnableKey, 1);
        shadowOf(view).getDownloadListener().onDownloadStart("http://files.example/get?id=7", "UA",
                "attachment; filename=\"report.pdf\"", "application/pdf", 1234);
        DownloadManager dm = browser.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals("http://files.example/get?id=7", request.getUri().toString());
        assertEquals("report.pdf", request.getDestination().getLastPathSegment());
        assertEquals("application/pdf", request.getMimeType());
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "UA")));
    }

    private Message windowMessage(List<WebView> opened) {
        WebView.WebViewTransport transport = view.new WebViewTransport();
        return Message.obtain(new Handler(Looper.getMainLooper(), m -> opened.add(transport.getWebView())), 1, transport);
    }

    /** An automatic popup is blocked by default; in ask mode "Allow" opens it as a child tab, window.close returns to the opener. */
    @Test
    public void popupsFollowTheirModeAndCloseBackToTheOpener() {
        List<WebView> opened = new ArrayList<>();
        PreferenceManager.getDefaultSharedPreferences(browser).edit().putBoolean("block_popup_windows", false).commit();
        BrowserSettings.getInstance(browser).syncSharedPreferences(browser, PreferenceManager.getDefaultSharedPreferences(browser));
        assertFalse(chrome.onCreateWindow(view, false, false, windowMessage(opened)));
        assertEquals(browser.getString(R.string.block_popup_window), ShadowToast.getTextOfLatestToast());
        PreferenceManager.getDefaultSharedPreferences(browser).edit().putString("block_popup_mode", "2").commit();
        assertTrue(chrome.onCreateWindow(view, false, false, windowMessage(opened)));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, browser.getTabControl().getTabCount());
        assertSame(browser.getTopWindow(), opened.get(0));
        Tab parent = browser.getTabControl().getTab(0);
        shadowOf(opened.get(0)).getWebChromeClient().onCloseWindow(opened.get(0));
        assertEquals(1, browser.getTabControl().getTabCount());
        assertSame(parent, browser.getTabControl().getCurrentTab());
    }

    /** From the browser menu's settings screen: pop-up blocking (on by default) unticked and another engine chosen apply when the browser comes back. */
    @Test
    public void browserSettingsScreenSetsPopupBlockingAndTheSearchEngine() {
        SettingsStore.commonStore.putInt(CommonSettings.popupBlockModeKey, 4); // forced by the server for a licensed device
        SettingsStore.commonStore.putString("ARID", "0123456789abcdef0123456789abcdef");
        SettingsStore.commonStore.putInt("AUTH_STATUS", 2);
        SettingsStore.commonStore.putString("AUTH_EXPIRE_TIME", "20991231");
        List<WebView> opened = new ArrayList<>();
        assertFalse(chrome.onCreateWindow(view, false, false, windowMessage(opened)));
        assertEquals(browser.getString(R.string.block_popup_window), ShadowToast.getTextOfLatestToast());
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.browser_preferences_menu_id));
        BrowserPreferencesActivity settings = Robolectric.buildActivity(BrowserPreferencesActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        screen.findPreference("block_popup_windows").performClick();
        ((ListPreference) screen.findPreference("search_engine")).setValue("bing");
        browser.onResume();
        assertTrue(chrome.onCreateWindow(view, false, false, windowMessage(opened)));
        assertEquals(browser.getString(R.string.open_window), ShadowToast.getTextOfLatestToast());
        assertEquals(2, browser.getTabControl().getTabCount());
        browser.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ferry timetable winter"));
        assertEquals("https://www.bing.com/search?q=ferry%20timetable%20winter", shadowOf(browser.getTopWindow()).getLastLoadedUrl());
    }

    /** At the tab limit a new window gets the "too many windows" dialog instead. */
    @Test
    public void tabLimitRefusesANewWindow() {
        while (browser.getTabControl().canCreateNewTab()) browser.openTabToHomePage();
        assertFalse(chrome.onCreateWindow(view, false, true, windowMessage(new ArrayList<>())));
        assertEquals(TabControl.MAX_TABS, browser.getTabControl().getTabCount());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Each JS dialog's buttons answer its own result; the resubmit dialog answers its messages and is asked again next time. */
    @Test
    public void jsDialogsAndFormResubmissionAnswerTheirOwnResults() {
        List<String> answers = new ArrayList<>();
        JsResult confirm = new JsResult(r -> answers.add("confirm"));
        assertTrue(chrome.onJsConfirm(view, "http://a.example/", "Sure?", confirm));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
        JsPromptResult prompt = new JsPromptResult(r -> answers.add("prompt " + ((JsPromptResult) r).getStringResult()));
        assertTrue(chrome.onJsPrompt(view, "http://a.example/", "Name?", "x", prompt));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.value)).setText("Ann");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[prompt Ann]", answers.toString());
        List<Integer> sent = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), m -> sent.add(m.what));
        client.onFormResubmission(view, Message.obtain(handler, 0), Message.obtain(handler, 1));
        click(DialogInterface.BUTTON_POSITIVE);
        client.onFormResubmission(view, Message.obtain(handler, 0), Message.obtain(handler, 1));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[1, 0]", sent.toString());
    }

    /** The page's file chooser opens the picker and the picked file answers the page. */
    @Test
    public void fileChooserAnswersThePage() {
        shadowOf(browser.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        assertTrue(chrome.onShowFileChooser(view, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        }));
        Intent picker = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(browser).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals("content://files/1", chosen[0][0].toString());
    }

    /** Progress reaches the title bar, a console message opens the tab's error console, a full-screen video leaves on Back. */
    @Test
    public void progressAndConsole() {
        chrome.onProgressChanged(view, 40);
        assertEquals(40, ((android.widget.ProgressBar) browser.findViewById(R.id.progress_horizontal)).getProgress());
        chrome.onConsoleMessage(new ConsoleMessage("oops", "http://a.example/", 3, ConsoleMessage.MessageLevel.ERROR));
        assertNotNull(browser.getTabControl().getCurrentTab().getErrorConsole(false));
        boolean[] hidden = {false};
        chrome.onShowCustomView(new android.view.View(browser), () -> hidden[0] = true);
        assertEquals(android.view.View.VISIBLE, browser.findViewById(R.id.fullscreen_custom_content).getVisibility());
        browser.onBackPressed();
        assertTrue(hidden[0]);
    }
}
