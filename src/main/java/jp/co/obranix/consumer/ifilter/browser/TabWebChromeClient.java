/*
 * Handles the browser engine's page-level callbacks for one tab and routes each one to that tab
 * and to the activity reached through Tab.getActivity(tab). Most handlers act only when the tab is
 * in the foreground. Build-variant checks decide whether JavaScript dialogs, popups, geolocation,
 * media permissions and file choosers get custom handling or the WebChromeClient default. New
 * windows follow one path: onCreateWindow either refuses, asks the user, or calls createWindow,
 * which opens a child tab and hands its WebView back through the transport message. Title changes
 * drive block-page scripting, URL policy and rating checks, access logging and history-title
 * updates, in that order.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.net.MalformedURLException;
import java.net.URL;

import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.AccessPolicy;
import jp.co.obranix.consumer.ifilter.ars3client.BlockPageGenerator;
import jp.co.obranix.consumer.ifilter.ars3client.SafeSearchCookies;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.PermissionHelper;
import app.device.AppState;
import app.device.CommonSettings;
import app.device.SettingsStore;
import app.device.UrlConfig;
import compat.PermissionRequester;
import variant.BuildVariant;

class TabWebChromeClient extends WebChromeClient {
   final Tab tab;

   TabWebChromeClient(Tab tab) {
      this.tab = tab;
   }

   /**
    * Exposes the private createWindow to other classes of this package through a static call that
    * takes the client explicitly.
    */
   static void callCreateWindow(TabWebChromeClient client, boolean isDialog, Message resultMsg) {
      client.createWindow(isDialog, resultMsg);
   }

   /**
    * resultMsg.obj must be the WebViewTransport the engine supplied to onCreateWindow. The new tab
    * becomes a child only when openTabAndShow returned a different tab; onCloseWindow relies on
    * that parent link to switch back. setWebView must come before sendToTarget, or the engine
    * receives the message with no WebView attached.
    */
   private void createWindow(boolean isDialog, Message resultMsg) {
      WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
      Tab newTab = Tab.getActivity(this.tab).openTabAndShow(null, null);
      if(newTab != this.tab) {
         this.tab.addChildTab(newTab);
      }

      transport.setWebView(newTab.getWebView());
      resultMsg.sendToTarget();
   }

   private String getJsDialogTitle(String url) {
      if(URLUtil.isDataUrl(url)) {
         return Tab.getActivity(this.tab).getString(R.string.js_dialog_title_default);
      }

      try {
         URL parsedUrl = new URL(url);
         url = Tab.getActivity(this.tab).getString(R.string.js_dialog_title, parsedUrl.getProtocol() + "://" + parsedUrl.getHost());
      } catch (MalformedURLException e) {
      }

      return url;
   }

   /**
    * A background tab returns null, which leaves the engine on its built-in poster.
    */
   @Override
   public Bitmap getDefaultVideoPoster() {
      return Tab.isForeground(this.tab)?Tab.getActivity(this.tab).getDefaultVideoPoster():null;
   }

   @Override
   public View getVideoLoadingProgressView() {
      return Tab.isForeground(this.tab)?Tab.getActivity(this.tab).getVideoLoadingProgressView():null;
   }

   @Override
   public void getVisitedHistory(ValueCallback<String[]> callback) {
      // History is loaded asynchronously; the task delivers the result to the callback later.
      new GetVisitedHistoryTask(this, callback).execute();
   }

   /**
    * Only tabs with a parent close on window.close(); a top-level tab ignores the request. The tab
    * overview page is removed first, and a foreground tab switches to its parent before closing so
    * the closing tab is never left on screen.
    */
   @Override
   public void onCloseWindow(WebView window) {
      if(Tab.getParentTab(this.tab) != null) {
         if(Tab.getActivity(this.tab).mActiveTabsPage != null) {
            Tab.getActivity(this.tab).removeActiveTabPage(false);
         }

         if(Tab.isForeground(this.tab)) {
            Tab.getActivity(this.tab).switchToTab(Tab.getActivity(this.tab).getTabControl().getTabIndex(Tab.getParentTab(this.tab)));
         }

         Tab.getActivity(this.tab).closeTab(this.tab);
      }

   }

   @Override
   public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
      // The error console is created and filled only for the foreground tab. It is shown minimized
      // only when the activity allows it and it is not already maximized, so a maximized console
      // keeps its size.
      if(Tab.isForeground(this.tab)) {
         ErrorConsoleView errorConsole = this.tab.getErrorConsole(true);
         errorConsole.addErrorMessage(consoleMessage);
         if(Tab.getActivity(this.tab).shouldShowErrorConsole() && errorConsole.getShowState() != ErrorConsoleView.SHOW_MAXIMIZED) {
            errorConsole.showConsole(ErrorConsoleView.SHOW_MINIMIZED);
         }
      }

      String logText = "Console: " + consoleMessage.message() + " " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber();
      switch(consoleMessage.messageLevel()) {
      case TIP:
         Log.v("browser", logText);
         break;
      case LOG:
         Log.i("browser", logText);
         break;
      case WARNING:
         Log.w("browser", logText);
         break;
      case ERROR:
         Log.e("browser", logText);
         break;
      case DEBUG:
         Log.d("browser", logText);
         break;
      default:
         break;
      }
      // Returning true marks the message as handled after it has been logged at the level matching
      // its severity.
      return true;
   }

   /**
    * Returning false tells the engine no window was made. Returning true means resultMsg is
    * answered, either at once by createWindow or later by a popup-dialog listener. The checks run
    * in order: reset in progress, automatic-window setting, popup mode, tab limit.
    */
   @Override
   public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
      if (BuildVariant.isRestrictedBuild() && ResetTask.isRunning()) {
         return false;
      }

      if ((BuildVariant.isLegacyBuild() || BuildVariant.isAlternateBuild()) &&
              !BrowserSettings.getInstance(Tab.getActivity(this.tab)).getJavaScriptCanOpenWindowsAutomatically() &&
              !isUserGesture) {
         Toast.makeText(Tab.getActivity(this.tab), R.string.block_popup_window, Toast.LENGTH_LONG).show();
         return false;
      }

      // popupMode stays 0 outside restricted builds and for user gestures. Otherwise it comes from
      // the "block_popup_mode" preference (default "3"). On authenticated devices the forced
      // common setting overrides it unless that setting is 0. For example, preference "2" with
      // forced 0 yields 2, which falls through to the ask dialog. Modes 1 and 3 block, and 4 opens
      // without asking.
      int popupMode = 0;
      if (BuildVariant.isRestrictedBuild() && !isUserGesture) {
         // RestrictedBuild時のみポップアップブロック実施
         String mode = PreferenceManager.getDefaultSharedPreferences(AppState.appContext).getString("block_popup_mode", "3");
         popupMode = Integer.parseInt(mode);
         if (AppUtil.isAuthenticated()) {
            // 端末強制設定値を読み込む
            popupMode = SettingsStore.commonStore.getInt(CommonSettings.popupBlockModeKey, 0);
            if (popupMode == 0) {
               popupMode = Integer.parseInt(mode);
            }
         }

         if ((BuildVariant.isRestrictedBuild() && (popupMode == 1 || popupMode == 3))) {
            Toast.makeText(Tab.getActivity(this.tab), R.string.block_popup_window, Toast.LENGTH_LONG).show();
            return false;
         }
      }

      // The tab-limit check comes before the allow paths, so even a user-gesture popup gets the
      // too-many-windows dialog when no tab can be added.
      if(!Tab.getActivity(this.tab).getTabControl().canCreateNewTab()) {
         Tab.setTooManyWindowsDialog(this.tab, (new AlertDialog.Builder(Tab.getActivity(this.tab))).setTitle(R.string.too_many_windows_dialog_title).setIconAttribute(android.R.attr.alertDialogIcon).setMessage(R.string.too_many_windows_dialog_message).setPositiveButton(R.string.ok, new TooManyWindowsPositiveListener(this)).setOnCancelListener(new TooManyWindowsCancelListener(this)).show());
         return false;
      } else if(isUserGesture || BuildVariant.isRestrictedBuild() && popupMode == 4) {
         // Mode 4 opens a script-initiated popup without asking, so a toast tells the user a
         // window was opened.
         if(BuildVariant.isRestrictedBuild() && !isUserGesture) {
            Toast.makeText(Tab.getActivity(this.tab), R.string.open_window, Toast.LENGTH_LONG).show();
         }
         createWindow(isDialog, resultMsg);
         return true;
      } else {
         PopupAllowListener allowListener = new PopupAllowListener(this, resultMsg, isDialog);
         PopupBlockListener blockListener = new PopupBlockListener(this, resultMsg);
         // The dialog title is the current page URL, or the attention string when the URL is null
         // or empty. setCancelable(false) forces an explicit allow or block choice, one of which
         // must resolve resultMsg.
         String url = view.getUrl();
         String dialogTitle = url == null || url.length() < 1 ? Tab.getActivity(this.tab).getString(R.string.attention) : url;

         Tab.setPopupDialog(this.tab, (new AlertDialog.Builder(Tab.getActivity(this.tab))).setTitle(dialogTitle).setIconAttribute(android.R.attr.alertDialogIcon).setMessage(R.string.popup_window_attempt).setPositiveButton(R.string.allow, allowListener).setNegativeButton(R.string.block, blockListener).setCancelable(false).create());
         Tab.getPopupDialog(this.tab).show();
         return true;
      }
   }

   @Override
   public void onGeolocationPermissionsHidePrompt() {
      // Legacy builds hide the prompt only for the foreground tab; other builds hide it
      // regardless.
      if(!BuildVariant.isLegacyBuild() || Tab.isForeground(this.tab)) {
         if(Tab.getGeolocationPrompt(this.tab) != null) {
            Tab.getGeolocationPrompt(this.tab).hide();
         }

      }
   }

   @Override
   public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      // A per-origin prompt is built only for restricted and alternate builds; the legacy path
      // below uses the tab's shared prompt instead.
      GeolocationPermissionsPrompt prompt = null;
      if (BuildVariant.isRestrictedBuild() || BuildVariant.isAlternateBuild()) {
         prompt = this.tab.getGeolocationPermissionsPrompt(origin, callback);
      }
      // 位置情報の権限より位置情報を許可するか判断する
      if (PermissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
         if (BuildVariant.isLegacyBuild()) {
            this.tab.getGeolocationPermissionsPrompt().show(origin, callback);
         } else {
            prompt.show();
         }
      } else {
         // Without fine-location permission, restricted and alternate builds ask the system for
         // both location permissions (request codes 6 and 2) and leave the callback unanswered.
         // Legacy builds deny at once with retain false, so the answer is not remembered.
         if (BuildVariant.isRestrictedBuild()) {
            Tab.getActivity(this.tab).permissionLocationDialogDismiss();
            PermissionRequester.request(Tab.getActivity(this.tab), new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, 6);
         } else {
            if (BuildVariant.isLegacyBuild()) {
               callback.invoke(origin, false, false);
            } else {
               if (BuildVariant.isAlternateBuild()) {
                  Tab.getActivity(this.tab).rationaleDialogDismiss();
                  PermissionRequester.request(Tab.getActivity(this.tab), new String[]{
                          Manifest.permission.ACCESS_COARSE_LOCATION,
                          Manifest.permission.ACCESS_FINE_LOCATION}, 2);
               }
            }
         }
      }
   }

   @Override
   public void onHideCustomView() {
      if(Tab.isForeground(this.tab)) {
         Tab.getActivity(this.tab).onHideCustomView();
      }

   }

   @Override
   public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      // On a blocked tab, alerts become toasts and are confirmed immediately so the page script is
      // not left waiting.
      if (this.tab.isBlocked()) {
         Toast.makeText(Tab.getActivity(this.tab), message, Toast.LENGTH_LONG).show();
         result.confirm();
         return true;
      } else if (BuildVariant.isRestrictedBuild()) {
         // While a reset runs, the alert is cancelled instead of shown. Otherwise one of the
         // dialog's listeners must confirm or cancel the result.
         if (ResetTask.isRunning()) {
            result.cancel();
            return true;
         }

         Tab.setJsAlertDialog(this.tab, (new AlertDialog.Builder(Tab.getActivity(this.tab))).setTitle(this.getJsDialogTitle(url)).setMessage(message).setPositiveButton(android.R.string.ok, new JsAlertPositiveListener(this, result)).setOnCancelListener(new JsAlertCancelListener(this, result)).show());
         return true;
      } else {
        return super.onJsAlert(view, url, message, result);
      }
   }

   @Override
   public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
      if(!BuildVariant.isRestrictedBuild()) {
         return super.onJsBeforeUnload(view, url, message, result);
      }

      if (ResetTask.isRunning()) {
         result.cancel();
         return true;
      }

      // The page's message is wrapped in the before-unload resource text. The OK, cancel and
      // back-dismiss paths each resolve the result through their own listener.
      String dialogMessage = Tab.getActivity(this.tab).getString(R.string.js_dialog_before_unload, message);
      Tab.setBeforeUnloadDialog(this.tab, (new AlertDialog.Builder(Tab.getActivity(this.tab))).setMessage(dialogMessage).setPositiveButton(android.R.string.ok, new BeforeUnloadPositiveListener(this, result)).setNegativeButton(android.R.string.cancel, new BeforeUnloadNegativeListener(this, result)).setOnCancelListener(new BeforeUnloadCancelListener(this, result)).show());
      return true;
   }

   @Override
   public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
      if(!BuildVariant.isRestrictedBuild()) {
         return super.onJsConfirm(view, url, message, result);
      }
      if (ResetTask.isRunning()) {
         result.cancel();
         return true;
      }
      // As with alerts, a running reset cancels the confirm. Otherwise exactly one of the three
      // listeners answers the result.
      Tab.setJsConfirmDialog(this.tab, (new AlertDialog.Builder(Tab.getActivity(this.tab))).setTitle(this.getJsDialogTitle(url)).setMessage(message).setPositiveButton(android.R.string.ok, new JsConfirmPositiveListener(this, result)).setNegativeButton(android.R.string.cancel, new JsConfirmNegativeListener(this, result)).setOnCancelListener(new JsConfirmCancelListener(this, result)).show());
      return true;
   }

   @Override
   public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
      if(!BuildVariant.isRestrictedBuild()) {
         return super.onJsPrompt(view, url, message, defaultValue, result);
      }
      if (ResetTask.isRunning()) {
         result.cancel();
         return true;
      }
      LayoutInflater inflater = LayoutInflater.from(Tab.getActivity(this.tab));
      View promptView = inflater.inflate(R.layout.js_prompt, null);
      EditText valueText = promptView.findViewById(R.id.value);
      valueText.setText(defaultValue);
      ((TextView)promptView.findViewById(R.id.message)).setText(message);
      // The EditText is handed to the positive listener so it can read the text the user entered,
      // which starts as the page's default value.
      Tab.setJsPromptDialog(this.tab, (new AlertDialog.Builder(Tab.getActivity(this.tab))).setTitle(this.getJsDialogTitle(url)).setView(promptView).setPositiveButton(android.R.string.ok, new JsPromptPositiveListener(this, result, valueText)).setNegativeButton(android.R.string.cancel, new JsPromptNegativeListener(this, result)).setOnCancelListener(new JsPromptCancelListener(this, result)).show());
      return true;
   }

   @Override
   public void onPermissionRequest(PermissionRequest request) {
      if(BuildVariant.isAlternateBuild()) {
         super.onPermissionRequest(request);
      } else {
         // Background tabs deny immediately. The foreground path stores the request as pending
         // before checking resources, so the activity can answer it later.
         if(!Tab.isForeground(this.tab)) {
            request.deny();
         } else {
            Tab.getActivity(this.tab).permissionMediaDialogDismiss();
            Tab.setPendingRequest(this.tab, request);
            boolean[] resources = this.tab.getPermissionResource();
            // When neither of the two resource flags is set, the request is denied and the pending
            // slot is cleared so no stale request lingers.
            if(!resources[0] && !resources[1]) {
               request.deny();
               Tab.setPendingRequest(this.tab, null);
            } else {
               Tab.getActivity(this.tab).onPermissionRequest(request.getOrigin(), resources);
            }

         }
      }
   }

   @Override
   public void onProgressChanged(WebView view, int newProgress) {
      // Cookies are synced once, when the page reaches full progress, rather than on every
      // progress step.
      if(newProgress == 100) {
         CookieSyncManager.getInstance().sync();
      }

      if(Tab.isForeground(this.tab)) {
         Tab.getActivity(this.tab).onProgressChanged(view, newProgress);
      }

   }

   @Override
   public void onReceivedIcon(WebView view, Bitmap icon) {
      if (AppState.debugMode) {
         Log.d("Tab", "onReceivedIcon");
      }
      // Bookmark favicons are updated only for a non-null icon, and in restricted builds only when
      // bookmarks are enabled. The tab's favicon is set even when the icon is null.
      if(icon != null && (!BuildVariant.isRestrictedBuild() || AppUtil.isBookmarkEnabled())) {
         BrowserBookmarksAdapter.updateBookmarkFavicon(Tab.getActivity(this.tab).getContentResolver(), view.getOriginalUrl(), view.getUrl(), icon);
      }

      this.tab.setFavicon(icon);
      Tab.getActivity(this.tab).onReceivedIcon(view, icon);
   }

   @Override
   public void onReceivedTitle(WebView view, String title) {
      String url = view.getUrl();
      // Block pages in legacy and alternate builds are recognised by title. The request page
      // either submits its cancel form or is renamed to the application name, depending on the
      // cooldown check. The auth page has its password field read back into PasswordAuthCallback.
      if ((BuildVariant.isLegacyBuild() || BuildVariant.isAlternateBuild()) && this.tab.isBlocked()) {
         if (title.equals(BlockPageGenerator.getRequestTitle())) {
            view.evaluateJavascript(AppUtil.checkCancelRequestCooldown(Tab.getActivity(this.tab))
                    ? "!function(d){d.getElementById(\"cancelRequestForm\").submit()}(document);"
                    : "!function(){document.title=\"" + BlockPageGenerator.getAppName() + "\"}();", null);
         } else if (title.equals(BlockPageGenerator.getAuthTitle())) {
            view.evaluateJavascript("(function(){return document.getElementById(\"password_text\").value;}());",
                    new PasswordAuthCallback(this));
         } else if (BuildVariant.isAlternateBuild() && url.startsWith(UrlConfig.signupUrl)) {
            // For the alternate build's signup URL, the text after prefix decides the next step. A
            // title ending in the prefix plus "1" tags the view and loads the registration page.
            // Any other suffix reloads the page. A title without the prefix continues below.
            String prefix = AppUtil.getStringResource(R.string.sec2_title_prefix_in_reload) + AppUtil.getStringResource(R.string.application_name) + ":";
            int index = title.indexOf(prefix);
            if (index > -1) {
               if (title.substring(index + prefix.length()).equals("1")) {
                  view.setTag("USER_REGIST_PAGE");
                  Tab.getActivity(this.tab).loadUserRegistPage(view, UrlConfig.agreementMbaKey);
                  return;
               }
               view.reload();
               return;
            }
         }
      }

      if(AppState.debugMode) {
         // URLs of the auth action scheme are left out of the debug log.
         if(url != null && !url.startsWith("jp.co.obranix.consumer.ifilter.action.auth:")) {
            Log.d("Tab", "onReceivedTitle:" + url);
         } else {
            Log.d("Tab", "onReceivedTitle:");
         }
      }

      // Runs only when the URL actually changed from a known last URL on an unblocked tab. History
      // is cleared and the new URL recorded before policy checks. The checks apply only to http(s)
      // URLs not allowed by policy, with a non-empty ARID and AUTH_STATUS 2.
      if (Tab.getLastUrl(this.tab) != null && url != null && !Tab.getLastUrl(this.tab).equals(url) && !this.tab.isBlocked()) {
         Tab.getUrlHistory(this.tab).clear();
         Tab.setLastUrl(this.tab, url);
         if((url.startsWith("http://") || url.startsWith("https://"))
                 && !AccessPolicy.isUrlAllowed(url)
                 && SettingsStore.commonStore.getString("ARID").length() > 0
                 && SettingsStore.commonStore.getInt("AUTH_STATUS") == 2) {
            // If safe search rewrites the URL, loading stops and the rewritten URL is loaded.
            // Otherwise rating runs, and a true result ends handling here.
            if(SafeSearchCookies.applySafeSearch(url)) {
               if (AppState.debugMode) {
                  Log.i("Tab", "received title safe check");
               }

               view.stopLoading();
               Tab.getActivity(this.tab).loadPage(SafeSearchCookies.getLastUrl());
               return;
            }

            if (AppState.debugMode) {
               Log.i("Tab", "received title rating");
            }

            if(this.tab.rating(view, url, "BLOCK_PAGE_ONPAGE")) {
               return;
            }
         }
      }

      // URLs of 50000 characters or more skip the title, logging and history update; a null URL
      // still sets the title. Authenticated sessions log the visit with id -1 and flush it;
      // unauthenticated sessions clear the log.
      if((url == null || url.length() < 50000) && title != null) {
         this.tab.setTitle(title);
         if(url != null) {
            if(AppUtil.isAuthenticated()) {
               this.tab.mAccessLog.logVisit(-1L, url, title);
               this.tab.mAccessLog.flush();
            } else {
               this.tab.mAccessLog.clear();
            }

            String tag = (String)view.getTag();
            // History titles are not updated for the cancel-request URL or for views tagged as
            // block or request-cancel pages. Failures starting the task are only logged.
            if(!url.startsWith(SettingsStore.commonStore.getString("BLOCK_CANCEL_REQUEST_URL"))
                    && (tag == null || !tag.equals("BLOCK_PAGE_ONPAGE") && !tag.equals("BLOCK_PAGE") && !tag.equals("REQUEST_CANCEL_PAGE"))) {
               try {
                  new UpdateHistoryTitleTask(this, url).execute();
               } catch (Exception e) {
                  Log.e("Tab", "Tab onReceived title", e);
               }
            }
         }
      }
   }

   @Override
   public void onReceivedTouchIconUrl(WebView view, String iconUrl, boolean precomposed) {
      if(AppState.debugMode) {
         Log.d("Tab", "onReceivedTouchIconUrl:" + iconUrl);
      }

      ContentResolver contentResolver = Tab.getActivity(this.tab).getContentResolver();
      // A precomposed icon cancels any running download and replaces it. A non-precomposed icon
      // starts only when no loader exists, so the first one wins unless a precomposed icon arrives
      // later.
      if(precomposed && this.tab.mTouchIconLoader != null) {
         this.tab.mTouchIconLoader.cancel(false);
         this.tab.mTouchIconLoader = null;
      }

      if(this.tab.mTouchIconLoader == null) {
         this.tab.mTouchIconLoader = new DownloadTouchIcon(this.tab, contentResolver, view);
         this.tab.mTouchIconLoader.execute(iconUrl);
      }

   }

   @Override
   public void onRequestFocus(WebView view) {
      // A page requesting focus brings a background tab to the front by looking up its index.
      if(!Tab.isForeground(this.tab)) {
         Tab.getActivity(this.tab).switchToTab(Tab.getActivity(this.tab).getTabControl().getTabIndex(this.tab));
      }

   }

   public void onSelectionDone(WebView view) {
      // Closes the activity's dialogs only when this tab is in the foreground.
      if(Tab.isForeground(this.tab)) {
         Tab.getActivity(this.tab).closeDialogs();
      }

   }

   public void onSelectionStart(WebView view) {
   }

   @Override
   public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
      // Only the foreground tab passes the full-screen view to the activity.
      if(Tab.isForeground(this.tab)) {
         Tab.getActivity(this.tab).onShowCustomView(view, callback);
      }

   }

   @Override
   public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
      // Legacy builds up to API level S_V2 need write-storage permission before opening the
      // chooser. From TIRAMISU on, and in other builds, no storage check applies there.
      boolean hasStoragePermission = true;
      if(BuildVariant.isLegacyBuild() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
         hasStoragePermission = PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      }

      // The alternate build asks for storage permission (request code 5) and answers the callback
      // with null at once, so the user must try again after granting.
      if (BuildVariant.isAlternateBuild() && !PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
         PermissionRequester.request(Tab.getActivity(this.tab), new String[]{
                 Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
         callback.onReceiveValue(null);
         return true;
      } else {
         if(Tab.isForeground(this.tab)) {
            if (!BuildVariant.isLegacyBuild() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || hasStoragePermission) {
               String[] acceptTypes = params.getAcceptTypes();
               Tab.getActivity(this.tab).openFileChooser(callback, acceptTypes[0], params.isCaptureEnabled());
            } else {
               callback.onReceiveValue(null);
            }
         } else {
            callback.onReceiveValue(null);
         }

         // Returning true promises the engine an answer. Every path either passes the callback to
         // the activity's chooser or answers it with null, and only the first accept type is
         // forwarded.
         return true;
      }
   }
}
