package jp.co.obranix.consumer.ifilter.browser;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.device.DeviceSettings;
import app.device.SettingsStore;
import app.device.UrlConfig;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.AccessPolicy;
import jp.co.obranix.consumer.ifilter.ars3client.BlockPageGenerator;
import jp.co.obranix.consumer.ifilter.ars3client.RatingCheckThread;
import jp.co.obranix.consumer.ifilter.http_client.DownloadUtil;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.PermissionHelper;

/**
 * One browser tab: its WebView with the TabWebViewClient and TabWebChromeClient callbacks, and
 * the page state those callbacks read and write through the static accessors. The tab's own
 * listeners are lambdas.
 */
class Tab {
    private final BrowserActivity mActivity;
    private final WebView mMainView;
    private final DownloadListener mDownloadListener;
    private Tab mParentTab;
    private String mUrl;
    private String mPreviousUrl;
    private String mTitle;
    private Bitmap mFavicon;
    private String mPendingUrl;
    private String mLastUrl = "";
    private String mLoadedUrl;
    private boolean mPageLoading;
    private String mLastRequestUrl;
    private int mBlockPageId = -1;
    private String mBlockPageUrl;
    private int mStage;
    private boolean mDesktopMode;
    private int mSelectedCertIndex;
    private PermissionRequest mPendingRequest;
    private ErrorConsoleView mErrorConsole;
    private GeolocationPermissionsPrompt mGeolocationPrompt;
    private final ArrayList<String> mResourceUrls = new ArrayList<>();
    private final ArrayList<String> mUrlHistory = new ArrayList<>();
    // Dialogs this tab shows; each dialog's listeners clear its own field.
    private AlertDialog mCertDialog, mResubmitDialog, mTooManyWindowsDialog, mPopupDialog;
    private AlertDialog mJsAlertDialog, mJsConfirmDialog, mJsPromptDialog, mBeforeUnloadDialog;

    boolean mClearHistory;
    final AccessLog mAccessLog;
    DownloadTouchIcon mTouchIconLoader;

    Tab(BrowserActivity activity) {
        mActivity = activity;
        mAccessLog = new AccessLog(activity);
        mMainView = new WebView(activity);
        WebSettings settings = mMainView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Pop-ups reach TabWebChromeClient.onCreateWindow, which applies the popup rules itself.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUserAgentString(settings.getUserAgentString() + UrlConfig.userAgentSuffix);
        BrowserSettings.getInstance(activity).applyTo(settings);
        mMainView.setWebViewClient(new TabWebViewClient(this));
        mMainView.setWebChromeClient(new TabWebChromeClient(this));
        mDownloadListener = this::onDownloadStart;
        mMainView.setDownloadListener(mDownloadListener);
        // The blob: download script answers through this name.
        mMainView.addJavascriptInterface(new DownloadUtil.BlobDownloadBridge(activity), "BlobInterface");
    }

    private void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        if (AppUtil.isDownloadDisabled()) {
            Toast.makeText(mActivity, R.string.download_disabled, Toast.LENGTH_LONG).show();
            return;
        }
        if (url.startsWith("data:")) {
            DownloadUtil.downloadFromPageLink(mActivity, url, mMainView);
        } else if (url.startsWith("blob:")) {
            DownloadUtil.BlobDownloadBridge.fetchBlobLink(url, mMainView);
        } else {
            ContentValues values = new ContentValues();
            values.put(DownloadManager.COLUMN_URI, url);
            values.put("hint", DownloadUtil.getFileNameFromDisposition(url, contentDisposition, mimetype));
            values.put("mimetype", DownloadUtil.resolveMimeType(url, mimetype));
            values.put("referer", mUrl);
            values.put("cookiedata", CookieManager.getInstance().getCookie(url));
            values.put("useragent", userAgent == null ? mMainView.getSettings().getUserAgentString() : userAgent);
            if (contentLength > 0) {
                values.put("total_bytes", contentLength);
            }
            DownloadUtil.enqueueDownload(mActivity, values);
        }
    }

    /**
     * Rates the URL with the rating server and, when the verdict blocks it, replaces the page
     * with the block page and sets the view tag to the given one. Returns true when blocked.
     */
    boolean rating(WebView view, String url, String tag) {
        // Once the page has started, mUrl is url itself: the referer is the page before it.
        RatingCheckThread check = new RatingCheckThread(url.equals(mUrl) ? mPreviousUrl : mUrl, url);
        check.start();
        try {
            check.join();
        } catch (InterruptedException e) {
            return false;
        }
        if (!check.isSuccess()) {
            return false;
        }
        Object[] verdict = AccessPolicy.checkBlocked(check.getResultType());
        if (!(Boolean) verdict[0]) {
            return false;
        }
        showBlockPage(view, url, Integer.parseInt((String) verdict[1]), check.getResultMessage(), tag);
        return true;
    }

    /**
     * Loads the block page for the reason in place of url. Its base URL is the asset form of url
     * with the reason as block page id, so onPageStarted can tell the page and its blocked URL.
     */
    void showBlockPage(WebView view, String url, int reason, String detail, String tag) {
        mStage = reason;
        // The business mode follows the office state: 0 out of the office, 1 in it.
        String html = BlockPageGenerator.getInstance().getBlockPageHtml(mActivity, url, reason, detail, Browser.checkOffice.getState() - 1, "");
        view.stopLoading();
        view.setTag(tag);
        view.loadDataWithBaseURL(BlockPageGenerator.toAssetUrl(url == null ? "about:blank" : url, reason), html, "text/html", "utf-8", null);
    }

    WebView getWebView() {
        return mMainView;
    }

    void addChildTab(Tab child) {
        child.mParentTab = this;
    }

    String getTitle() {
        return mTitle;
    }

    void setTitle(String title) {
        mTitle = title;
    }

    void setUrl(String url) {
        if (url != null && !url.equals(mUrl)) {
            mPreviousUrl = mUrl;
        }
        mUrl = url;
    }

    void setFavicon(Bitmap favicon) {
        mFavicon = favicon;
    }

    boolean isBlocked() {
        return mBlockPageUrl != null;
    }

    /** The URL a block page stands for, or null when no block page is showing. */
    String getBlockPageUrl() {
        return mBlockPageUrl;
    }

    ErrorConsoleView getErrorConsole(boolean create) {
        if (create && mErrorConsole == null) {
            mErrorConsole = new ErrorConsoleView(mActivity);
            mActivity.attachErrorConsole(this);
        }
        return mErrorConsole;
    }

    GeolocationPermissionsPrompt getGeolocationPermissionsPrompt() {
        if (mGeolocationPrompt == null) {
            mGeolocationPrompt = new GeolocationPermissionsPrompt(mActivity);
        }
        return mGeolocationPrompt;
    }

    GeolocationPermissionsPrompt getGeolocationPermissionsPrompt(String origin, GeolocationPermissions.Callback callback) {
        GeolocationPermissionsPrompt prompt = getGeolocationPermissionsPrompt();
        prompt.mOrigin = origin;
        prompt.mCallback = callback;
        return prompt;
    }

    /** For the pending page request: [0] camera wanted and granted to the app, [1] the same for the microphone. */
    boolean[] getPermissionResource() {
        List<String> resources = Arrays.asList(mPendingRequest.getResources());
        return new boolean[] {
                resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) && PermissionHelper.hasPermission(Manifest.permission.CAMERA),
                resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) && PermissionHelper.hasPermission(Manifest.permission.RECORD_AUDIO)};
    }

    void switchDesktopMode(WebView view, boolean desktop, boolean reload) {
        mDesktopMode = desktop;
        WebSettings settings = view.getSettings();
        String agent = WebSettings.getDefaultUserAgent(mActivity);
        if (desktop) {
            agent = agent.replaceFirst("\\(Linux; Android [^)]*\\)", "(X11; Linux x86_64)").replace(" Mobile", "");
        }
        settings.setUserAgentString(agent + UrlConfig.userAgentSuffix);
        settings.setUseWideViewPort(desktop);
        settings.setLoadWithOverviewMode(desktop);
        if (reload) {
            view.reload();
        }
    }

    /** Cancels every dialog this tab shows, so their cancel listeners answer the page. */
    void dismissDialogs() {
        for (AlertDialog dialog : new AlertDialog[] {mCertDialog, mResubmitDialog, mTooManyWindowsDialog, mPopupDialog,
                mJsAlertDialog, mJsConfirmDialog, mJsPromptDialog, mBeforeUnloadDialog}) {
            if (dialog != null) {
                dialog.cancel();
            }
        }
    }

    void destroy() {
        dismissDialogs();
        mMainView.destroy();
    }

    static BrowserActivity getActivity(Tab t) {
        return t.mActivity;
    }

    static boolean isForeground(Tab t) {
        return t.mActivity.getTabControl().getCurrentTab() == t;
    }

    /** Focus highlighting helps key-driven navigation, as on NP devices. */
    static boolean isHighlightEnabled(Tab t) {
        return DeviceSettings.isNpDevice();
    }

    static boolean shouldUseDesktopMode(Tab t) {
        return t.mDesktopMode;
    }

    static Tab getParentTab(Tab t) {
        return t.mParentTab;
    }

    /** The page now showing in the tab, the referrer of what it loads next. */
    static String getReferrerUrl(Tab t) {
        return t.mUrl;
    }

    /** Value of the named cookie in a "name=value; name2=value2" string, or null when absent or not a number. */
    static Integer getCookieInt(Tab t, String cookie, String name) {
        for (String pair : cookie.split(";")) {
            String[] nv = pair.trim().split("=", 2);
            if (nv.length == 2 && nv[0].equals(name)) {
                try {
                    return Integer.valueOf(nv[1].trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** The app-setting pages are posted the account's ARID; null (no POST) without one. */
    static String getPostData(Tab t, String url) {
        String arid = SettingsStore.commonStore.getString("ARID");
        return arid.length() > 0 ? "arid=" + arid : null;
    }

    static DownloadListener getDownloadListener(Tab t) {
        return t.mDownloadListener;
    }

    static GeolocationPermissionsPrompt getGeolocationPrompt(Tab t) {
        return t.mGeolocationPrompt;
    }

    static void showError(Tab t, int errorCode, String description) {
        if (isForeground(t)) {
            new AlertDialog.Builder(t.mActivity).setTitle(R.string.page_error_title).setMessage(description)
                    .setPositiveButton(R.string.ok, null).show();
        }
    }

    static String getPendingUrl(Tab t) {
        return t.mPendingUrl;
    }

    static void setPendingUrl(Tab t, String url) {
        t.mPendingUrl = url;
    }

    static String getLastUrl(Tab t) {
        return t.mLastUrl;
    }

    static void setLastUrl(Tab t, String url) {
        t.mLastUrl = url;
    }

    static String getLastRequestUrl(Tab t) {
        return t.mLastRequestUrl;
    }

    static void setLastRequestUrl(Tab t, String url) {
        t.mLastRequestUrl = url;
    }

    static void setLoadedUrl(Tab t, String url) {
        t.mLoadedUrl = url;
    }

    static void setPageLoading(Tab t, boolean loading) {
        t.mPageLoading = loading;
    }

    static void setBlockPageId(Tab t, int id) {
        t.mBlockPageId = id;
    }

    static void setBlockPageUrl(Tab t, String url) {
        t.mBlockPageUrl = url;
    }

    static int getStage(Tab t) {
        return t.mStage;
    }

    static List<String> getResourceUrls(Tab t) {
        return t.mResourceUrls;
    }

    static List<String> getUrlHistory(Tab t) {
        return t.mUrlHistory;
    }

    static int getSelectedCertIndex(Tab t) {
        return t.mSelectedCertIndex;
    }

    static void setSelectedCertIndex(Tab t, int index) {
        t.mSelectedCertIndex = index;
    }

    static PermissionRequest getPendingRequest(Tab t) {
        return t.mPendingRequest;
    }

    static void setPendingRequest(Tab t, PermissionRequest request) {
        t.mPendingRequest = request;
    }

    static AlertDialog getCertDialog(Tab t) {
        return t.mCertDialog;
    }

    static void setCertDialog(Tab t, AlertDialog dialog) {
        t.mCertDialog = dialog;
    }

    static void setResubmitDialog(Tab t, AlertDialog dialog) {
        t.mResubmitDialog = dialog;
    }

    static void setTooManyWindowsDialog(Tab t, AlertDialog dialog) {
        t.mTooManyWindowsDialog = dialog;
    }

    static AlertDialog getPopupDialog(Tab t) {
        return t.mPopupDialog;
    }

    static void setPopupDialog(Tab t, AlertDialog dialog) {
        t.mPopupDialog = dialog;
    }

    static void setJsAlertDialog(Tab t, AlertDialog dialog) {
        t.mJsAlertDialog = dialog;
    }

    static void setJsConfirmDialog(Tab t, AlertDialog dialog) {
        t.mJsConfirmDialog = dialog;
    }

    static void setJsPromptDialog(Tab t, AlertDialog dialog) {
        t.mJsPromptDialog = dialog;
    }

    static void setBeforeUnloadDialog(Tab t, AlertDialog dialog) {
        t.mBeforeUnloadDialog = dialog;
    }
}
