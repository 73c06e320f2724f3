/*
 * Handles the WebView callbacks for one browser Tab of a filtering browser. Each load passes
 * through shouldOverrideUrlLoading, onPageStarted, doUpdateVisitedHistory and onPageFinished, and
 * at the override and start stages a disallowed http(s) URL is sent to registration, license or
 * agreement pages, or to a rated block page, through a fixed order of checks. The view's String
 * tag carries page state between these callbacks (NORMAL_PAGE, USER_REGIST_PAGE, HISTORY_CLEAR,
 * REQUEST_CANCEL_PAGE, ERROR, ERROR_CACHE:<url> and the block-page tags), and Tab.mClearHistory
 * carries a pending history wipe from page start to page finish. SSL errors, HTTP auth, client
 * certificates and form resubmission are answered here or passed to the activity; sub-resource
 * requests can be replaced with empty responses, and page scripts are injected. Behaviour branches
 * on BuildVariant, AppState flags and values in SettingsStore.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.AccessPolicy;
import jp.co.obranix.consumer.ifilter.ars3client.ArsInitTask;
import jp.co.obranix.consumer.ifilter.ars3client.BlockPageGenerator;
import jp.co.obranix.consumer.ifilter.ars3client.SafeSearchCookies;
import jp.co.obranix.consumer.ifilter.ars3client.UseTimeTask;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.PermissionHelper;

import app.device.AppState;
import app.device.DeviceSettings;
import app.device.FilterSettings;
import app.device.SettingsStore;
import app.device.UrlConfig;

import app.cert.CertManager;
import variant.BuildVariant;

/**
 * Holds the owning Tab, whose static accessors it uses for page state, and the two WebView
 * messages of a pending form-resubmission dialog.
 */
class TabWebViewClient extends WebViewClient {
    /**
     * Set together with mResend while the resubmission dialog is open; a non-null value makes a
     * second onFormResubmission answer dontResend at once instead of opening another dialog.
     */
    private Message mDontResend;
    private Message mResend;
    final Tab tab;

    TabWebViewClient(Tab tab) {
        this.tab = tab;
    }

    /**
     * Static accessors that read and replace the pending resubmission messages of a given client,
     * for code that holds only the client reference.
     */
    static Message getDontResend(TabWebViewClient client) {
        return client.mDontResend;
    }

    static Message getResend(TabWebViewClient client) {
        return client.mResend;
    }

    static void setDontResend(TabWebViewClient client, Message dontResend) {
        client.mDontResend = dontResend;
    }

    static void setResend(TabWebViewClient client, Message resend) {
        client.mResend = resend;
    }

    /**
     * Acts only when url equals the view's current URL, so history updates for any other URL do
     * nothing beyond logging.
     */
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Logging happens only in offline mode, and URLs that start with the auth action scheme
        // are logged without the URL itself; the other callbacks follow the same rule.
        if (AppState.offlineMode) {
            if (!url.startsWith("jp.co.obranix.consumer.ifilter.action.auth:")) {
                Log.d("Tab", "doUpdateVisitedHistory:" + url + " reload:" + isReload);
            }
            else {
                Log.d("Tab", "doUpdateVisitedHistory: reload:" + isReload);
            }
        }
        if (url.equals(view.getUrl())) {
            // A pending URL that differs from the committed one is dropped; a matching one is
            // kept.
            if ((Tab.getPendingUrl(tab) != null) && (!url.equals(Tab.getPendingUrl(tab)))) {
                Tab.setPendingUrl(tab, null);
            }
            // about: pages, matched case-insensitively over the first six characters, are not
            // recorded as visits and leave the tab URL unchanged.
            if (!url.regionMatches(true, 0, "about:", 0, 6)) {
                // A reload by an authenticated user is written to the access log with -1 as the
                // first argument and flushed at once.
                if ((isReload) && (AppUtil.isAuthenticated())) {
                    tab.mAccessLog.logVisit(-1L, url, view.getTitle());
                    tab.mAccessLog.flush();
                }
                tab.setUrl(url);
                Tab.getActivity(tab).doUpdateVisitedHistory(view, url, isReload);
                // The Google parameter strip below is skipped on the block-cancel request URL and
                // on any page tagged as a block or cancel page, so those keep the URL just set.
                String tag = (String) view.getTag();
                if (!url.startsWith(SettingsStore.commonStore.getString("BLOCK_CANCEL_REQUEST_URL"))) {
                    if ((tag == null) || (!tag.equals("BLOCK_PAGE_ONPAGE"))) {
                        if ((tag == null) || (!tag.equals("BLOCK_PAGE"))) {
                            if ((tag == null) || (!tag.equals("REQUEST_CANCEL_PAGE"))) {
                                // Strip the Google "client=ms-" parameter
                                int index = url.indexOf("client=ms-");
                                // index > 0 rules out a match at position 0. Example:
                                // .../search?client=ms-android&q=cat finds the '&' as end and
                                // joins the text before client= with q=cat, giving
                                // .../search?q=cat. With no '&' after it, as in
                                // .../search?q=cat&client=ms-x, the character before client= is
                                // dropped too, again giving .../search?q=cat.
                                if ((index > 0) && (url.contains(".google."))) {
                                    int end = url.indexOf('&', index);
                                    url = end > 0 ? url.substring(0, index) + url.substring(end + 1) : url.substring(0, index - 1);
                                    tab.setUrl(url);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Background tabs, and on the main variant a running ResetTask, answer dontResend without
     * asking; otherwise at most one dialog at a time asks the user.
     */
    @Override
    public void onFormResubmission(WebView view, final Message dontResend, final Message resend) {
        if ((Tab.isForeground(tab)) && ((!BuildVariant.isMainVariant()) || (!ResetTask.isRunning()))) {
            if ((BuildVariant.isLinkageVariant()) || (BuildVariant.isSecureVariant())) {
                String url = view.getUrl();
                if (url != null) {
                    // Signup pages are resent silently and retagged NORMAL_PAGE, so re-posting a
                    // registration form shows no dialog.
                    if ((url.startsWith(UrlConfig.signupUrl)) || ((BuildVariant.isLinkageVariant()) && (AppUtil.startsWithSafe(url, UrlConfig.secSignupUrl)))) {
                        view.setTag("NORMAL_PAGE");
                        resend.sendToTarget();
                        return;
                    }
                    // The block-cancel request page is refused when
                    // AppUtil.checkCancelRequestCooldown returns false; when it returns true the
                    // normal dialog below is used.
                    if ((url.equals(SettingsStore.commonStore.getString("BLOCK_CANCEL_REQUEST_URL"))) && (!AppUtil.checkCancelRequestCooldown(Tab.getActivity(tab)))) {
                        dontResend.sendToTarget();
                        return;
                    }
                }
            }
            if (mDontResend != null) {
                Log.w("Tab", "onFormResubmission should not be called again while dialog is still up");
                dontResend.sendToTarget();
                return;
            }
            // Both messages are kept for the dialog listeners, which receive this client;
            // ResubmitPositiveListener also receives the view.
            mDontResend = dontResend;
            mResend = resend;
            Tab.setResubmitDialog(tab, new AlertDialog.Builder(Tab.getActivity(tab)).setTitle(R.string.browserFrameFormResubmitLabel).setMessage(R.string.browserFrameFormResubmitMessage).setPositiveButton(R.string.ok, new ResubmitPositiveListener(this, view)).setNegativeButton(R.string.cancel, new ResubmitNegativeListener(this)).setOnCancelListener(new ResubmitCancelListener(this)).show());
        }
        else {
            dontResend.sendToTarget();
        }
    }

    /**
     * Updates tab state first, then applies page scripts and tags, runs the registration cookie
     * flow on the secure variant or the setup URLs on the others, and finally performs any history
     * wipe requested at page start.
     */
    @Override
    public void onPageFinished(final WebView view, String url) {
        if (BuildVariant.isMainVariant()) {
            int useLinkageApp = SettingsStore.filterStore.getInt(FilterSettings.useLinkageApp);
            // With useLinkageApp set to 1, a page whose body ends up empty is left by going back
            // one second after it finished; the tab lookup first makes sure the view still belongs
            // to an open tab.
            if (useLinkageApp == 1) {
                // Go back when the page was left empty, e.g. after handing the URL to another app
                new Handler().postDelayed(() -> {
                    if (Tab.getActivity(tab).getTabControl().getTabFromView(view) == null) {
                        return;
                    }
                    // evaluateJavascript returns the result as JSON text, so a false result
                    // arrives as the string false; goBack runs only when the view has history to
                    // return to.
                    view.evaluateJavascript("(function() { return (document.body != null && document.body.outerHTML.trim() !== ''); })();", value -> {
                        if (("false".equals(value)) && (view.canGoBack())) {
                            view.goBack();
                        }
                    });
                }, 1000L);
            }
        }
        // Highlight mode adds a red outline and tint to focused elements and turns number and
        // range inputs into text inputs; javascript: URLs are skipped.
        if ((Tab.isHighlightEnabled(tab)) && (url != null) && (!url.startsWith("javascript"))) {
            view.evaluateJavascript("!function(){var newStyle = document.createElement('style');newStyle.type = 'text/css';document.getElementsByTagName('head').item(0).appendChild(newStyle);newStyle.sheet.insertRule('*:focus { outline: 0.2rem red solid !important; background-color: rgba(255,0,0,0.1) !important;}', 0);}();", null);
            view.evaluateJavascript("!function(){var eles=document.getElementsByTagName('input');for(var i in eles){if(eles[i].type=='number'||eles[i].type=='range'){eles[i].type='text';}}}();", null);
        }
        // Unless office access is allowed, the Yahoo video search page gets a style rule that
        // removes the borders of its spinner items.
        if ((!AccessPolicy.isOfficeAccessible()) && (url != null) && (url.contains("search.yahoo.co.jp/video/search"))) {
            view.evaluateJavascript("!function(){\nvar newStyle = document.createElement('style');\nnewStyle.type = 'text/css';\ndocument.head.appendChild(newStyle);\nnewStyle.sheet.insertRule('.sw-Spinner .sw-Spinner__item, .sw-Spinner .sw-Spinner__item::before{ border-style: none !important;}', 0);\n}();", null);
        }
        if (AppState.offlineMode) {
            if ((url != null) && (!url.startsWith("jp.co.obranix.consumer.ifilter.action.auth:"))) {
                Log.d("Tab", "onPageFinished:" + url + " title:" + view.getTitle() + " orgurl:" + view.getOriginalUrl() + " getUrl:" + view.getUrl());
            }
            else {
                Log.d("Tab", "onPageFinished: title:" + view.getTitle());
            }
            Log.d("Tab", "onPageFinished TAG:" + view.getTag());
        }
        String tag;
        // On the linkage and secure variants, a finished page tagged REQUEST_CANCEL_PAGE stores
        // the current time in default preferences under app_cancel_request_time.
        if (((BuildVariant.isLinkageVariant()) || (BuildVariant.isSecureVariant())) && ("REQUEST_CANCEL_PAGE".equals(view.getTag()))) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Tab.getActivity(tab));
            prefs.edit().putLong("app_cancel_request_time", System.currentTimeMillis()).apply();
        }
        // The order matters here. Page state is updated and loading is cleared before the delayed
        // UPDATE_BOOKMARK_THUMBNAIL message is posted. onPageStarted removes that message if a new
        // load begins within 500 ms.
        tab.setUrl(view.getUrl());
        tab.setTitle(view.getTitle());
        // Resource URLs gathered during the load are cleared once it has finished, and the loaded
        // URL is recorded.
        Tab.getResourceUrls(tab).clear();
        Tab.setLoadedUrl(tab, url);
        Tab.setPageLoading(tab, false);
        // The condition reduces to: the tab is in the background, or the user did not stop this
        // load. The 500 ms delay leaves onPageStarted time to remove the thumbnail message if
        // another load begins.
        if (((Tab.isForeground(tab)) && (!Tab.getActivity(tab).didUserStopLoading())) || (!Tab.isForeground(tab))) {
            Tab.getActivity(tab).postMessage(BrowserActivity.UPDATE_BOOKMARK_THUMBNAIL, 0, 0, view, 500L);
        }
        // A blocked page gets its progress forced to 100; on linkage and secure variants a page
        // global authMethod is also set by script.
        if (tab.isBlocked()) {
            Tab.getActivity(tab).onProgressChanged(view, 100);
            if ((BuildVariant.isLinkageVariant()) || (BuildVariant.isSecureVariant())) {
                view.evaluateJavascript("(function() {authMethod = \"extract_in_title_change\";})();", null);
            }
        }
        // The tag read here stays in the local variable and is reused below, even after the view
        // is retagged ERROR.
        if ((tag = (String) view.getTag()) != null) {
            // A cache-miss tag set by onReceivedError applies only when its URL matches this one.
            // The script appends a localized paragraph and replaces the first h2 text, retrying
            // every 100 ms until body and h2 exist; retagging ERROR keeps it from running again
            // for the same page.
            if ((tag.startsWith("ERROR_CACHE")) && (tag.equals("ERROR_CACHE:" + url))) {
                String script = "!function(){function change(){var p = document.createElement('p');var text = document.createTextNode('" + Tab.getActivity(tab).getString(R.string.cache_err_page) + "');p.appendChild(text);if(!document.body){setTimeout(change, 100);return;}document.body.appendChild(p);if(!document.getElementsByTagName('h2').length){setTimeout(change, 100);return;}document.getElementsByTagName('h2')[0].firstChild.nodeValue='" + Tab.getActivity(tab).getString(R.string.cache_err_page_title) + "'};change();}();";
                view.evaluateJavascript(script, null);
                view.setTag("ERROR");
            }
        }
        if ((url != null) && (url.length() > 0)) {
            // Only http and https pages, compared case-insensitively, go to the visited-history
            // task, with the same Google parameter strip and the same block and cancel page
            // exclusions as in doUpdateVisitedHistory.
            if ((url.regionMatches(true, 0, "http:", 0, 5)) || (url.regionMatches(true, 0, "https:", 0, 6))) {
                if ((!url.startsWith(SettingsStore.commonStore.getString("BLOCK_CANCEL_REQUEST_URL"))) && ((tag == null) || (((!tag.equals("BLOCK_PAGE_ONPAGE")) && (!tag.equals("BLOCK_PAGE")) && (!tag.equals("REQUEST_CANCEL_PAGE")))))) {
                    // Strip the Google "client=ms-" parameter
                    int index = url.indexOf("client=ms-");
                    if ((index > 0) && (url.contains(".google."))) {
                        int end = url.indexOf('&', index);
                        url = end > 0 ? url.substring(0, index) + url.substring(end + 1) : url.substring(0, index - 1);
                    }
                    try {
                        // Any exception from creating or starting the task is logged and not
                        // rethrown, so the rest of this method still runs.
                        new UpdateVisitedHistoryTask(this, url).execute();
                    }
                    catch (Exception e) {
                        Log.d("Tab", "onPageFinished(Tab)", e);
                    }
                }
            }
            // The secure variant reads registration results from cookies. Only a view with a
            // non-null tag is examined, and the four flags come from the URL prefix alone.
            if (BuildVariant.isSecureVariant()) {
                boolean checkResult = false;
                boolean startArsInit = false;
                boolean clearCookies = false;
                boolean checkTosAgree = false;
                if (view.getTag() != null) {
                    // On the signup URL, ?signupok=1 means check the result; a URL with no query
                    // at all also starts ArsInitTask and checks the result; any other query does
                    // neither. Cookies are cleared in all three cases.
                    if (url.startsWith(UrlConfig.signupUrl)) {
                        if (url.indexOf("?signupok=1") > 0) {
                            checkResult = true;
                        }
                        else {
                            startArsInit = url.indexOf('?') == -1;
                            checkResult = startArsInit;
                        }
                        clearCookies = true;
                    }
                    if ((url.startsWith(UrlConfig.androidSettingOkUrl)) || (url.startsWith(UrlConfig.setupOkUrl))) {
                        startArsInit = true;
                        clearCookies = true;
                    }
                    if ((url.startsWith(UrlConfig.customFlowUrl)) || (url.startsWith(UrlConfig.signupOkUrl))) {
                        clearCookies = true;
                        checkTosAgree = true;
                    }
                }
                String cookie = "";
                // When any cookie is to be read, history is wiped, navigation refreshed and the
                // view tagged HISTORY_CLEAR; the cookie string is then synced and read for this
                // URL, a null turned into an empty string.
                if ((startArsInit) || (checkResult) || (checkTosAgree)) {
                    view.clearHistory();
                    Tab.getActivity(tab).updateNavigation();
                    view.setTag("HISTORY_CLEAR");
                    CookieSyncManager.getInstance().sync();
                    cookie = CookieManager.getInstance().getCookie(url);
                    if (cookie == null) {
                        cookie = "";
                    }
                }
                boolean activated = false;
                boolean handlePermission = false;
                boolean openHomePage = false;
                Integer cookieInt;
                // Worked case: result=0, regMgr=1 and agree=1 give activated, registration type 1
                // saved, agreement bit 0 added, and handlePermission true if the stored type reads
                // back as 1. A result cookie missing or other than 0 is only logged.
                if (checkResult) {
                    cookieInt = Tab.getCookieInt(tab, cookie, "result");
                    if ((cookieInt != null) && (cookieInt == 0)) {
                        activated = true;
                    }
                    else {
                        Log.e("Tab", "activate error:" + cookieInt);
                    }
                    if (activated) {
                        cookieInt = Tab.getCookieInt(tab, cookie, "regMgr");
                        if (cookieInt == null) {
                            Log.e("Tab", "regmgr error");
                        }
                        else if (cookieInt == 1) {
                            AppUtil.saveRegistrationType(1);
                            handlePermission = !AppUtil.isAgreementBit0NotSet();
                        }
                        else {
                            AppUtil.saveRegistrationType(0);
                        }
                        cookieInt = Tab.getCookieInt(tab, cookie, "agree");
                        if (cookieInt == null) {
                            Log.e("Tab", "agree error");
                        }
                        else if (cookieInt == 1) {
                            // With agree=1 agreement bit 0 is recorded; a stored registration type
                            // other than 1 leads to the home page, type 1 to permission handling.
                            AppUtil.addAgreementFlags(AppUtil.agreementBit0);
                            if (AppUtil.getRegistrationType() != 1) {
                                openHomePage = true;
                            }
                            else {
                                handlePermission = true;
                            }
                        }
                    }
                    else if (!startArsInit) {
                        Log.e("Tab", "reg mgr error");
                    }
                }
                // When ArsInitTask starts, handlePermission is not acted on here.
                if (activated) {
                    if (startArsInit) {
                        new ArsInitTask(Tab.getActivity(tab), url).withCookies(cookie).execute();
                    }
                    else if (handlePermission) {
                        Tab.getActivity(tab).handlePermission(true);
                    }
                }
                // A terms page records agreement bit 1 only when its agree cookie is 2; any other
                // value is ignored without logging.
                if (checkTosAgree) {
                    cookieInt = Tab.getCookieInt(tab, cookie, "agree");
                    if (cookieInt == null) {
                        Log.e("Tab", "tos agree error");
                    }
                    else if (cookieInt == 2) {
                        AppUtil.addAgreementFlags(AppUtil.agreementBit1);
                    }
                }
                // Each registration cookie is overwritten for this URL with an empty value and an
                // expiry in the past, then synced.
                if (clearCookies) {
                    // Expire the cookies handed over by the registration pages
                    CookieManager.getInstance().setCookie(url, "common_settings=; expires=Wed, 15-Apr-1981 00:00:00 GMT;");
                    CookieManager.getInstance().setCookie(url, "set_homepage_url=; expires=Wed, 15-Apr-1981 00:00:00 GMT;");
                    CookieManager.getInstance().setCookie(url, "result=; expires=Wed, 15-Apr-1981 00:00:00 GMT;");
                    CookieManager.getInstance().setCookie(url, "regMgr=; expires=Wed, 15-Apr-1981 00:00:00 GMT;");
                    CookieManager.getInstance().setCookie(url, "agree=; expires=Wed, 15-Apr-1981 00:00:00 GMT;");
                    CookieSyncManager.getInstance().sync();
                }
                Tab.getActivity(tab).onPageFinished(view, url);
                if (openHomePage) {
                    // The home page is opened by a VIEW intent aimed explicitly at
                    // BrowserActivity, so the system does not choose another app for it.
                    Tab.getActivity(tab).startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.google.co.jp/"), Tab.getActivity(tab), BrowserActivity.class));
                }
            }
        }
        // Other variants: settings and setup completion URLs wipe history, tag HISTORY_CLEAR and
        // start ArsInitTask without cookies; the secondary variant starts authentication on a
        // worker thread after a license update; the main variant reapplies desktop mode.
        if ((!BuildVariant.isSecureVariant()) && (url != null) && (url.length() > 0)) {
            if ((url.startsWith(UrlConfig.androidSettingOkUrl)) || (url.startsWith(UrlConfig.setupOkUrl)) || ((BuildVariant.isLinkageVariant()) && ((AppUtil.startsWithSafe(url, UrlConfig.secAndroidSettingOkUrl)) || (AppUtil.startsWithSafe(url, UrlConfig.secSetupOkUrl))))) {
                view.clearHistory();
                Tab.getActivity(tab).updateNavigation();
                view.setTag("HISTORY_CLEAR");
                new ArsInitTask(Tab.getActivity(tab), url).execute();
            }
            if ((BuildVariant.isSecondaryVariant()) && (url.startsWith(UrlConfig.licenseUpdateDoneCarrierUrl))) {
                new Thread(new StartAuthRunnable(this)).start();
            }
            if ((BuildVariant.isMainVariant()) && (Tab.shouldUseDesktopMode(tab))) {
                tab.switchDesktopMode(view, true, false);
            }
            Tab.getActivity(tab).onPageFinished(view, url);
        }
        // A wipe requested in onPageStarted is repeated once the page has finished, then the flag
        // is reset so later loads keep their history.
        if (tab.mClearHistory) {
            view.clearHistory();
            tab.mClearHistory = false;
            if (Tab.isForeground(tab)) {
                Tab.getActivity(tab).updateNavigation();
            }
        }
    }

    /**
     * Prepares view settings, records block-page state, resets per-load tab state, then passes
     * http(s) URLs through access gates that may stop this load and start another, and finally
     * sets the page tag before telling the activity.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (AppState.offlineMode) {
            if (!url.startsWith("jp.co.obranix.consumer.ifilter.action.auth:")) {
                Log.d("Tab", "onPageStarted:" + url + " title:" + view.getTitle() + " orgurl:" + view.getOriginalUrl() + " getUrl:" + view.getUrl());
            }
            else {
                Log.d("Tab", "onPageStarted: title:" + view.getTitle());
            }
        }
        // For authorised and enabled main-variant users, the page's context menu event is
        // suppressed.
        if ((BuildVariant.isMainVariant()) && (AppUtil.isAuthorizedAndEnabled())) {
            view.evaluateJavascript("!function(){document.addEventListener('contextmenu',function(event){event.preventDefault()})}();", null);
        }
        if ((BuildVariant.isMainVariant()) || (BuildVariant.isSecureVariant())) {
            if (BuildVariant.isMainVariant()) {
                WebSettings settings = view.getSettings();
                settings.setMixedContentMode(AppUtil.getMixedContentMode());
                CookieManager.getInstance().setAcceptThirdPartyCookies(view, AppUtil.isThirdPartyCookieAllowed());
            }
            if (!PermissionHelper.hasPermission("android.permission.ACCESS_FINE_LOCATION")) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if ((scheme.equals("http")) || (scheme.equals("https"))) {
                    GeolocationPermissions.getInstance().clear(scheme + "://" + uri.getAuthority() + "/");
                }
            }
        }
        // A block page URL stores its id and the address from BlockPageGenerator.fromAssetUrl; any
        // other URL resets these to -1 and null.
        if (BlockPageGenerator.isBlockPageUrl(url)) {
            int blockPageId = BlockPageGenerator.parseBlockPageId(url);
            Tab.setBlockPageId(tab, blockPageId);
            Tab.setBlockPageUrl(tab, BlockPageGenerator.fromAssetUrl(url));
        }
        else {
            Tab.setBlockPageId(tab, -1);
            Tab.setBlockPageUrl(tab, null);
        }
        tab.setUrl(url);
        tab.setFavicon(null);
        // Removing UPDATE_BOOKMARK_THUMBNAIL cancels a thumbnail update still waiting from an
        // earlier onPageFinished, so it cannot capture this new page.
        Tab.setPageLoading(tab, true);
        Tab.setLoadedUrl(tab, null);
        Tab.getActivity(tab).removeMessages(BrowserActivity.UPDATE_BOOKMARK_THUMBNAIL, view);
        // The touch icon loader of the previous page is detached from this tab and dropped.
        if (tab.mTouchIconLoader != null) {
            tab.mTouchIconLoader.mTab = null;
            tab.mTouchIconLoader = null;
        }
        // An existing error console is emptied, and shown with SHOW_NONE when the activity asks
        // for it.
        if (tab.getErrorConsole(false) != null) {
            tab.getErrorConsole(false).clearErrorMessages();
            if (Tab.getActivity(tab).shouldShowErrorConsole()) {
                tab.getErrorConsole(false).showConsole(ErrorConsoleView.SHOW_NONE);
            }
        }
        CookieSyncManager.getInstance().resetSync();
        // When the activity reports no network, the view is told the network is unavailable;
        // nothing in this method sets it back.
        if (!Tab.getActivity(tab).isNetworkUp()) {
            view.setNetworkAvailable(false);
        }
        String tag = (String) view.getTag();
        if ((AppState.offlineMode) && (tag != null)) {
            Log.d("Tab", "onPageStarted TAG:" + tag);
        }
        // A HISTORY_CLEAR tag left by a setup or registration page becomes the mClearHistory flag,
        // and history is wiped now as well as at page finish.
        if ((tag != null) && (tag.equals("HISTORY_CLEAR"))) {
            tab.mClearHistory = true;
        }
        if (tab.mClearHistory) {
            view.clearHistory();
            if (Tab.isForeground(tab)) {
                Tab.getActivity(tab).updateNavigation();
            }
        }
        // Gates for disallowed http(s) URLs run in this order, the first match stopping the load
        // and returning: no stored ARID, a license update, AUTH_STATUS 5, AUTH_STATUS 4, missing
        // agreement bit 1 or bit 0 on the secure variant, a safe-search rewrite, then rating.
        if ((url.startsWith("http://")) || (url.startsWith("https://"))) {
            if (!AccessPolicy.isUrlAllowed(url)) {
                if (SettingsStore.commonStore.getString("ARID").length() == 0) {
                    view.stopLoading();
                    view.setTag("USER_REGIST_PAGE");
                    Tab.getActivity(tab).loadUserRegistPage(view, UrlConfig.signupUrl);
                    return;
                }
                // On a license update only the linkage variant stops the current load and retags
                // the view before the update page is loaded.
                if (Tab.getActivity(tab).checkLicenseUpdate()) {
                    if (BuildVariant.isLinkageVariant()) {
                        view.stopLoading();
                        view.setTag("USER_REGIST_PAGE");
                    }
                    Tab.getActivity(tab).loadLicenseUpdatePage(view);
                    return;
                }
                if (SettingsStore.commonStore.getInt("AUTH_STATUS") == 5) {
                    view.stopLoading();
                    view.setTag("USER_REGIST_PAGE");
                    if (BuildVariant.isSecureVariant()) {
                        Tab.getActivity(tab).loadUserRegistPage(view, UrlConfig.signupUrl);
                    }
                    else {
                        Tab.getActivity(tab).loadUserRegistPage(view, UrlConfig.licenseInvalidUrl);
                    }
                    return;
                }
                if (SettingsStore.commonStore.getInt("AUTH_STATUS") == 4) {
                    view.stopLoading();
                    view.setTag("USER_REGIST_PAGE");
                    if (AppUtil.isJcomLinkageType()) {
                        Tab.getActivity(tab).loadUserRegistPage(view, UrlConfig.secSignupUrl);
                    }
                    else {
                        Tab.getActivity(tab).loadUserRegistPage(view, UrlConfig.signupUrl);
                    }
                    return;
                }
                if ((BuildVariant.isSecureVariant()) && (AppUtil.isAgreementBit1NotSet())) {
                    view.stopLoading();
                    view.setTag("USER_REGIST_PAGE");
                    Tab.getActivity(tab).loadUserRegistPage(view, UrlConfig.agreementTosKey);
                    return;
                }
                if ((BuildVariant.isSecureVariant()) && (AppUtil.isAgreementBit0NotSet())) {
                    view.stopLoading();
                    view.setTag("USER_REGIST_PAGE");
                    Tab.getActivity(tab).loadUserRegistPage(view, UrlConfig.agreementMbaKey);
                    return;
                }
                // When SafeSearchCookies.applySafeSearch accepts the URL, this load is replaced by
                // the URL it reports through getLastUrl.
                if (SafeSearchCookies.applySafeSearch(url)) {
                    if (AppState.offlineMode) {
                        Log.d("Tab", "onPageStarted(Tab) safeSearch:" + SafeSearchCookies.getLastUrl());
                    }
                    view.stopLoading();
                    Tab.getActivity(tab).loadPage(SafeSearchCookies.getLastUrl());
                    return;
                }
                // Rating runs only with a stored ARID and AUTH_STATUS 2, using the
                // BLOCK_PAGE_ONPAGE tag; a true result ends the method without the tag update and
                // activity call below.
                if ((SettingsStore.commonStore.getString("ARID").length() > 0) && (SettingsStore.commonStore.getInt("AUTH_STATUS") == 2) && (tab.rating(view, url, "BLOCK_PAGE_ONPAGE"))) {
                    return;
                }
            }
            // A signup URL with one of the two agreement queries on the secure variant is reloaded
            // through loadUserRegistPage whenever the network is up; a plain signup URL, or the
            // linkage variant's secondary one, is reloaded only while the view has no tag, and the
            // tag set there keeps the follow-up load from being caught again.
            boolean isSignupUrl = url.startsWith(UrlConfig.signupUrl);
            boolean isSecSignupUrl = (BuildVariant.isLinkageVariant()) && (AppUtil.startsWithSafe(url, UrlConfig.secSignupUrl));
            boolean hasAgreementQuery = (BuildVariant.isSecureVariant()) && ((url.indexOf("?sbm_anshin_agree=1") > 0) || (url.indexOf("?sbm_anshin_actreq=1") > 0));
            if ((isSignupUrl) && (hasAgreementQuery)) {
                if (Tab.getActivity(tab).isNetworkUp()) {
                    view.stopLoading();
                    view.setTag("USER_REGIST_PAGE");
                    Tab.getActivity(tab).loadUserRegistPage(view, url);
                }
            }
            else if (((isSignupUrl) || (isSecSignupUrl)) && (tag == null) && (Tab.getActivity(tab).isNetworkUp())) {
                view.stopLoading();
                view.setTag("USER_REGIST_PAGE");
                Tab.getActivity(tab).loadUserRegistPage(view, url);
            }
        }
        // The block-cancel request URL is tagged REQUEST_CANCEL_PAGE on the main variant, or
        // elsewhere only when the view is tagged NORMAL_PAGE; at stage 18 a UseTimeTask is also
        // started.
        if (url.equals(SettingsStore.commonStore.getString("BLOCK_CANCEL_REQUEST_URL"))) {
            if ((BuildVariant.isMainVariant()) || ("NORMAL_PAGE".equals(view.getTag()))) {
                view.setTag("REQUEST_CANCEL_PAGE");
                if (Tab.getStage(tab) == 18) {
                    new UseTimeTask(true).start();
                }
            }
        }
        else if ((tag == null) || ((!tag.equals("BLOCK_PAGE_ONPAGE")) && (!tag.equals("ERROR_CACHE:" + url)))) {
            if (!url.startsWith("about:")) {
                view.setTag("NORMAL_PAGE");
            }
        }
        Tab.getActivity(tab).onPageStarted(view, url, favicon);
    }

    /**
     * An open certificate dialog is cancelled first; no certificate list cancels the request, a
     * certificate stored for exactly this host is used without asking, and otherwise the user
     * picks from a single-choice list.
     */
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        String hostName = request.getHost();
        if (Tab.getCertDialog(tab) != null) {
            Tab.getCertDialog(tab).cancel();
        }
        CertManager.CertInfo[] certs = CertManager.listCerts();
        if (certs == null) {
            request.cancel();
            return;
        }
        for (CertManager.CertInfo cert : certs) {
            if (hostName.equals(cert.host)) {
                CertManager.handleClientCertRequest(request, cert.id, hostName);
                return;
            }
        }
        String[] names = new String[certs.length];
        for (int i = 0; i < certs.length; ++i) {
            // The dialog rows are the certificates' names.
            names[i] = certs[i].name;
        }
        // The first row is preselected and its index stored on the tab; CertChoiceListener and the
        // OK listener receive this client, the OK listener also the request, list and host.
        Tab.setSelectedCertIndex(tab, 0);
        Tab.setCertDialog(tab, new AlertDialog.Builder(Tab.getActivity(tab)).setTitle(R.string.cert_list).setSingleChoiceItems(names, Tab.getSelectedCertIndex(tab), new CertChoiceListener(this)).setPositiveButton(android.R.string.ok, new CertDialogPositiveListener(this, request, certs, hostName)).setOnCancelListener(new CertDialogCancelListener(this, request)).show());
    }

    /**
     * The activity is told first, then the view is tagged with the error kind before any error
     * page is chosen.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (AppState.offlineMode) {
            if ((failingUrl != null) && (!failingUrl.startsWith("jp.co.obranix.consumer.ifilter.action.auth:"))) {
                Log.e("Tab", "onReceivedError:" + failingUrl + " err:" + errorCode + "desc:" + description);
            }
            else {
                Log.e("Tab", "onReceivedError: err:" + errorCode + "desc:" + description);
            }
        }
        Tab.getActivity(tab).onReceivedError(view, errorCode, description, failingUrl);
        // A cache miss returns early with no error page; the tag carries the failing URL so
        // onPageStarted keeps it and onPageFinished shows the cache message only for that URL.
        if ("net::ERR_CACHE_MISS".equals(description)) {
            view.setTag("ERROR_CACHE:" + failingUrl);
            return;
        }
        else {
            view.setTag("ERROR");
        }
        // No error page is shown for the WebViewClient codes ERROR_HOST_LOOKUP, ERROR_CONNECT,
        // ERROR_BAD_URL, ERROR_UNSUPPORTED_SCHEME and ERROR_FILE.
        if ((errorCode == ERROR_HOST_LOOKUP) || (errorCode == ERROR_CONNECT) || (errorCode == ERROR_BAD_URL) || (errorCode == ERROR_UNSUPPORTED_SCHEME) || (errorCode == ERROR_FILE)) {
            // No error page for these codes
        }
        else if ((!BuildVariant.isMainVariant()) || (errorCode != ERROR_FAILED_SSL_HANDSHAKE)) {
            Tab.showError(tab, errorCode, description);
        }
        else {
            // On the main variant, an SSL handshake failure (ERROR_FAILED_SSL_HANDSHAKE) first
            // unbinds the client certificate chosen for the failing host.
            CertManager.clearHostForUrl(failingUrl);
            Tab.showError(tab, errorCode, description);
        }
    }

    /**
     * Saved credentials are used only when the handler allows reuse and the view returns exactly a
     * username and password pair; otherwise a foreground tab asks the user and a background tab
     * cancels.
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        String username = null;
        String password = null;
        boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();
        if (reuseHttpAuthUsernamePassword && view != null) {
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if ((credentials != null) && (credentials.length == 2)) {
                username = credentials[0];
                password = credentials[1];
            }
        }
        // The main variant records the realm against the last request URL, trimmed by
        // AppUtil.trimLastPathSegment or used whole when that returns null; the put is made while
        // holding the map's own lock.
        if (BuildVariant.isMainVariant()) {
            String url = AppUtil.trimLastPathSegment(Tab.getLastRequestUrl(tab));
            if (url == null) {
                url = Tab.getLastRequestUrl(tab);
            }
            synchronized (AppState.cacheMap) {
                AppState.cacheMap.put(url, realm);
            }
        }
        if ((username != null) && (password != null)) {
            handler.proceed(username, password);
        }
        else if (Tab.isForeground(tab)) {
            Tab.getActivity(tab).showHttpAuthentication(handler, host, realm, null, null, null, 0);
        }
        else {
            handler.cancel();
        }
    }

    /**
     * Records the primary SSL error, then lets the activity handle it only for a foreground tab
     * with security warnings on and, on the main variant, no ResetTask running; every other case
     * cancels.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        String url = error.getUrl();
        if (AppState.offlineMode) {
            if ((url != null) && (!url.startsWith("jp.co.obranix.consumer.ifilter.action.auth:"))) {
                Log.d("Tab", "onReceivedSslError:" + url + " err:" + error.getPrimaryError());
            }
            else {
                Log.d("Tab", "onReceivedSslError: err:" + error.getPrimaryError());
            }
        }
        // The key is a two-element list of host and certificate text; list equality compares
        // elements, so an equal pair built elsewhere finds the same entry, and a later error for
        // the same pair replaces the earlier value.
        String[] hostAndCert = new String[2];
        hostAndCert[0] = Uri.parse(url).getHost();
        hostAndCert[1] = error.getCertificate().toString();
        List key = Arrays.asList(hostAndCert);
        int err = error.getPrimaryError();
        AppState.stateMap.put(key, err);
        if ((Tab.isForeground(tab)) && (BrowserSettings.getInstance(Tab.getActivity(tab)).showSecurityWarnings())) {
            if ((!BuildVariant.isMainVariant()) || (!ResetTask.isRunning())) {
                Tab.getActivity(tab).onReceivedSslError(view, handler, error);
            }
            else {
                handler.cancel();
            }
        }
        else {
            handler.cancel();
        }
    }

    /**
     * Unhandled keys reach the activity only for a foreground tab while AppState.stoppedFlag is
     * set; ACTION_DOWN goes to onKeyDown and every other action to onKeyUp.
     */
    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if ((Tab.isForeground(tab)) && (AppState.stoppedFlag)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                Tab.getActivity(tab).onKeyDown(event.getKeyCode(), event);
            }
            else {
                Tab.getActivity(tab).onKeyUp(event.getKeyCode(), event);
            }
        }
    }

    /**
     * WebView calls this off the main thread, which is why page scripts are posted to the main
     * looper. Returning a response replaces the network load; the null from super lets it proceed.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (AppState.offlineMode) {
            Log.d("Tab", "shouldInterceptRequest:" + request.getUrl() + " main:" + request.isForMainFrame());
        }
        if (BuildVariant.isMainVariant()) {
            // The main variant remembers the latest request URL for onReceivedHttpAuthRequest.
            Tab.setLastRequestUrl(tab, request.getUrl().toString());
        }
        // Only sub-frame and resource requests are filtered, and only when office access is not
        // allowed.
        if ((!AccessPolicy.isOfficeAccessible()) && (!request.isForMainFrame())) {
            String url = request.getUrl().toString();
            // An embedded player request gets an empty image response instead of the player. The
            // posted script marks the head with a comment so it installs only once per document,
            // then every 1.5 s rewrites player iframes, including Yahoo embed ones, into a
            // sandboxed data: page showing the video thumbnail linked to its watch page in the top
            // window.
            if ((url.startsWith("https://www.youtube.com/embed")) || (url.startsWith("https://www.youtube-nocookie.com/embed")) || (url.startsWith("http://www.youtube.com/embed")) || (url.startsWith("http://www.youtube-nocookie.com/embed"))) {
                // Replace embedded YouTube players with a thumbnail link
                new Handler(Looper.getMainLooper()).post(() -> view.evaluateJavascript("(function() {\n    const COMMENT = \"replace YouTube\";\n    const YAHOO = \"https://s.yimg.jp/images/serp/vs/embed_video.html?contentId=\";\n    for (const node of document.head.childNodes) {\n        if (node.nodeType == Node.COMMENT_NODE && node.data == COMMENT) {\n            return;\n        }\n    }\n    document.head.appendChild(document.createComment(COMMENT));\n    setInterval(function(){\n        for (const iframe of document.getElementsByTagName(\"iframe\")) {\n            if (!iframe.src) {\n                continue;\n            }\n            const index = iframe.src.indexOf(YAHOO);\n            if (index > -1) {\n                var videoId = iframe.src.substring(index + YAHOO.length);\n                iframe.src = \"https://www.youtube.com/embed/\" + videoId;\n            }\n            for (const youtubeDomain of new Array(\"www.youtube.com\", \"youtube-nocookie.com\")) {\n                const index = iframe.src.indexOf(youtubeDomain + \"/embed/\");\n                if (index > -1) {\n                    videoId = iframe.src.substring(index + (youtubeDomain + \"/embed/\").length);\n                    var qIndex = videoId.indexOf(\"?\");\n                    var param = \"\";\n                    if (qIndex > -1) {\n                        param = \"&amp;\" + videoId.substring(qIndex + 1);\n                        videoId = videoId.substring(0, qIndex);\n                    }\n                    iframe.removeAttribute(\"src\");\n                    iframe.sandbox = \"allow-top-navigation\";\n                    var dataContent = \"<html><head><meta charset='UTF-8'><style>body{margin:0;padding:0;display:table;width:100%;height:100%;background-color:black}a:active{opacity:.8}a:active span{opacity:1}\"\n                    + \"a{background-size:contain;background-repeat:no-repeat;background-position:center;background-image:url('https://img.youtube.com/vi/\" +videoId+ \"/hqdefault.jpg');display:table-cell;\"\n                    + \"text-align:center;vertical-align:middle;text-decoration: none}span{color:white;background-color:dimgray;border-radius:.5em;border:.1em gray solid;padding:.4em;opacity:.7}</style></head>\"\n                    + \"<body><a href='https://www.youtube.com/watch?v=\"+videoId+param+\"' target='_top'><span>YouTube\u3067\u898b\u308b</span></a></body></html>\";\n                    iframe.src = \"data:text/html,\" + encodeURI(dataContent);\n                }\n            }\n        }\n    }, 1500);\n})();", null));
                return new WebResourceResponse("image/png", null, new ByteArrayInputStream("".getBytes()));
            }
            // When the referrer is a Google search results page, any sub-resource whose URL
            // contains a YouTube host also gets an empty response; host containing google.co
            // already covers google.com.
            if (Tab.getReferrerUrl(tab) != null) {
                Uri uri = Uri.parse(Tab.getReferrerUrl(tab));
                String host = uri.getHost();
                String path = uri.getPath();
                if ((host != null) && (path != null) && ((host.contains("google.co")) || (host.contains("google.com"))) && (path.endsWith("search")) && ((url.contains("www.youtube.com")) || (url.contains("m.youtube.com")))) {
                    return new WebResourceResponse("image/png", null, new ByteArrayInputStream("".getBytes()));
                }
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Consumes a key only through isShortcutKey while the secure variant's menu is down; returning
     * false leaves the key to the WebView.
     */
    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (!Tab.isForeground(tab)) {
            return false;
        }
        if ((BuildVariant.isSecureVariant()) && (Tab.getActivity(tab).isMenuDown())) {
            return Tab.getActivity(tab).getWindow().isShortcutKey(event.getKeyCode(), event);
        }
        // For DPAD center, unless DeviceSettings.isNpDevice is true, a script reports whether the
        // focused element is a checkbox or radio input, returning check or an empty string, and
        // CheckableKeyReplayCallback receives that result with the key event after this method has
        // already returned false.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (DeviceSettings.isNpDevice()) {
                return false;
            }
            view.evaluateJavascript("(function(){ele=document.activeElement;if(ele.tagName=='INPUT'&&(ele.type=='checkbox'||ele.type=='radio'))return 'check';return ''})();", new CheckableKeyReplayCallback(this, event));
        }
        return false;
    }

    /**
     * Returning true takes the load away from the WebView. Only foreground tabs are checked; a
     * background tab returns false and loads the URL directly.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        if (AppState.offlineMode) {
            if (!url.startsWith("jp.co.obranix.consumer.ifilter.action.auth:")) {
                Log.d("Tab", "shouldOverrideUrlLoading:" + url);
            }
            else {
                Log.d("Tab", "shouldOverrideUrlLoading:");
            }
        }
        if (Tab.isForeground(tab)) {
            // The safe-search URL is loaded from a posted runnable rather than inside this
            // callback.
            if (SafeSearchCookies.applySafeSearch(url)) {
                if (AppState.offlineMode) {
                    Log.d("Tab", "shouldOverrideUrlLoading safeSearch:" + SafeSearchCookies.getLastUrl());
                }
                view.stopLoading();
                new Handler().post(new LoadSafeSearchUrlRunnable(this));
                return true;
            }
            final String tag = (String) view.getTag();
            if ((AppState.offlineMode) && (tag != null)) {
                Log.d("Tab", "shouldOverrideUrlLoading TAG:" + tag);
            }
            if ((url.startsWith("http://")) || (url.startsWith("https://"))) {
                // The gates follow onPageStarted's order, but the license update, license invalid
                // and agreement pages are loaded from posted runnables, and rating here needs
                // AppUtil.isAuthenticated and uses the BLOCK_PAGE tag.
                if (!AccessPolicy.isUrlAllowed(url)) {
                    if (SettingsStore.commonStore.getString("ARID").length() == 0) {
                        view.stopLoading();
                        view.setTag("USER_REGIST_PAGE");
                        Tab.getActivity(tab).loadUserRegistPage(view, UrlConfig.signupUrl);
                        return true;
                    }
                    if (Tab.getActivity(tab).checkLicenseUpdate()) {
                        new Handler().post(new LoadLicenseUpdatePageRunnable(this, view));
                        return true;
                    }
                    if (SettingsStore.commonStore.getInt("AUTH_STATUS") == 5) {
                        view.stopLoading();
                        view.setTag("USER_REGIST_PAGE");
                        if (BuildVariant.isSecureVariant()) {
                            Tab.getActivity(tab).loadUserRegistPage(view, UrlConfig.signupUrl);
                        }
                        else {
                            new Handler().post(new LoadLicenseInvalidPageRunnable(this, view));
                        }
                        return true;
                    }
                    if (SettingsStore.commonStore.getInt("AUTH_STATUS") == 4) {
                        view.stopLoading();
                        view.setTag("USER_REGIST_PAGE");
                        if (AppUtil.isJcomLinkageType()) {
                            Tab.getActivity(tab).loadUserRegistPage(view, UrlConfig.secSignupUrl);
                        }
                        else {
                            Tab.getActivity(tab).loadUserRegistPage(view, UrlConfig.signupUrl);
                        }
                        return true;
                    }
                    if ((BuildVariant.isSecureVariant()) && (AppUtil.isAgreementBit1NotSet())) {
                        view.stopLoading();
                        view.setTag("USER_REGIST_PAGE");
                        new Handler().post(new LoadTosAgreementPageRunnable(this, view));
                        return true;
                    }
                    if ((BuildVariant.isSecureVariant()) && (AppUtil.isAgreementBit0NotSet())) {
                        view.stopLoading();
                        view.setTag("USER_REGIST_PAGE");
                        new Handler().post(new LoadMbaAgreementPageRunnable(this, view));
                        return true;
                    }
                    if (AppUtil.isAuthenticated()) {
                        if (tab.rating(view, url, "BLOCK_PAGE")) {
                            return true;
                        }
                        // On API 30 and later, FLAG_ACTIVITY_REQUIRE_NON_BROWSER lets the URL go
                        // only to a non-browser app. If none exists,
                        // ActivityNotFoundException is thrown and loading falls through to this
                        // browser.
                        if (((BuildVariant.isMainVariant())) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && (SettingsStore.filterStore.getInt(FilterSettings.useLinkageApp) == 1)) {
                            try {
                                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                                intent.addCategory("android.intent.category.BROWSABLE");
                                intent.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
                                Tab.getActivity(tab).startActivity(intent);
                                // Close a tab that was opened only for this URL
                                if ((view.getOriginalUrl() == null) && (Tab.getParentTab(tab) != null)) {
                                    // Switching and closing are posted, so they run after this
                                    // callback has returned.
                                    new Handler().post(() -> {
                                        Tab.getActivity(tab).switchToTab(Tab.getActivity(tab).getTabControl().getTabIndex(Tab.getParentTab(tab)));
                                        Tab.getActivity(tab).closeTab(tab);
                                    });
                                }
                                return true;
                            }
                            catch (ActivityNotFoundException e) {
                            }
                        }
                    }
                }
                // The linkage variant's secondary signup URL always goes through
                // loadUserRegistPage.
                if ((BuildVariant.isLinkageVariant()) && (AppUtil.startsWithSafe(url, UrlConfig.secSignupUrl))) {
                    view.setTag("USER_REGIST_PAGE");
                    Tab.getActivity(tab).loadUserRegistPage(view, url);
                    return true;
                }
                if ((BuildVariant.isSecureVariant()) && (url.startsWith(UrlConfig.signupUrl)) && ((url.indexOf("?sbm_anshin_agree=1") > 0) || (url.indexOf("?sbm_anshin_actreq=1") > 0))) {
                    view.setTag("USER_REGIST_PAGE");
                    Tab.getActivity(tab).loadUserRegistPage(view, url);
                    return false;
                }
                // App settings URLs with post data from Tab.getPostData are loaded as a POST
                // instead; with no post data the tag is left as it is and handling continues
                // below.
                if (((BuildVariant.isLinkageVariant()) && (url.startsWith(UrlConfig.appSettingUrl))) || (AppUtil.startsWithSafe(url, UrlConfig.secAppSettingUrl))) {
                    String postData = Tab.getPostData(tab, url);
                    if (postData != null) {
                        view.postUrl(url, postData.getBytes());
                        return true;
                    }
                }
                else if ((BuildVariant.isMainVariant()) && (url.equals(SettingsStore.commonStore.getString("BLOCK_CANCEL_REQUEST_URL")))) {
                    view.setTag("REQUEST_CANCEL_PAGE");
                }
                else if ((tag != null) && (tag.equals("HISTORY_CLEAR"))) {
                    tab.mClearHistory = true;
                    view.setTag("NORMAL_PAGE");
                }
                else {
                    view.setTag("NORMAL_PAGE");
                }
            }
            if (BuildVariant.isMainVariant()) {
                // On the main variant, a URL whose guessed file name ends in .p12 or .pfx, in any
                // letter case, goes to the download listener as PKCS#12 data of unknown length -1
                // instead of being loaded.
                String fileName = URLUtil.guessFileName(url, null, null).toLowerCase();
                if ((fileName.endsWith(".p12")) || (fileName.endsWith(".pfx"))) {
                    Tab.getDownloadListener(tab).onDownloadStart(url, null, null, "application/x-pkcs12", -1L);
                    return true;
                }
                if (Tab.shouldUseDesktopMode(tab)) {
                    tab.switchDesktopMode(view, true, false);
                }
            }
            // Any URL not handled above, including non-http schemes, is decided by the activity.
            return Tab.getActivity(tab).shouldOverrideUrlLoading(view, url);
        }
        return false;
    }
}
