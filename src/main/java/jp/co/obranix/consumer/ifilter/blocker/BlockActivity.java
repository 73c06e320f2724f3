/*
 * Full-screen block page for a blocked app, configured entirely from intent extras. onCreate takes
 * one of two paths. For browser-style block types it shows a placeholder, launches BrowserActivity
 * after 300 ms and finishes itself on the next pause. Otherwise it builds a reason message from
 * the block type and lays out views that depend on the build variant. It then wires the
 * unblock-request form, an escape button, the admin-page link and several settings buttons.
 * Submitting the form goes through submitFromButton and getCategory into a CancelRequestTask, and
 * the form's enabled state lives in blockCancelEnabled so it survives recreation.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.device.AppState;
import app.device.CommonSettings;
import app.device.DeviceSettings;
import app.device.SettingsStore;
import app.device.UrlConfig;
import ui.WindowStyler;
import jp.co.obranix.business.ifilter.gpr.R;
import jp.co.obranix.consumer.ifilter.ars3client.BlockReasonTable;
import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;
import jp.co.obranix.consumer.ifilter.browser.ActivateInfoActivity;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.NotificationHelper;
import variant.BuildVariant;

public class BlockActivity extends AppCompatActivity {
    /**
     * Comes from the "Type" extra, defaulting to 0. It selects the layout path, the message text
     * and the category string sent with an unblock request.
     */
    private int blockType; //ブロックタイプ

    /**
     * Assigned in onCreate before any use. It is also read later from the delayed browser-launch
     * runnable.
     */
    private PackageManager packageManager = null;

    //アプリ情報
    private String appId = ""; //ブロック対象アプリID
    /**
     * Both appId and appName are overwritten in onCreate by getStringExtra, so they become null
     * when the extra is absent.
     */
    private String appName = ""; //ブロック対象アプリ名

    /**
     * Iterated by getCategory for type 3 and by getCategoryString for types 3 and 7.
     */
    private int[] categoryIds = null; //ブロック対象カテゴリID

    /**
     * Changes NP-build behaviour: it picks the special-browser layout, the browser launch button
     * and the default-browser settings button.
     */
    private boolean specialBrowser = false; //特殊ブラウザか否か

    /**
     * Becomes false whenever updateOffRequestView(false) runs. It is saved in onSaveInstanceState
     * and restored in onCreate, so a hidden request form stays hidden after recreation.
     */
    private boolean blockCancelEnabled = true; // ブロック解除リクエストの有効/無効化
    /**
     * Kept so that onPause can dismiss the task's dialog.
     */
    private CancelRequestTask offRequestTask = null;

    /**
     * Set by the delayed browser launch. onPause then finishes this activity once the browser has
     * come to the front.
     */
    private boolean finishOnPause = false;

    // 解除リクエストボタン押下時の処理
    private boolean submitFromButton() {
        // The reason text is read from this view when the request parameters are built below.
        TextView offRequestReasonEditableView = findViewById(R.id.editText_block_off_request);
        //キーボードを隠す
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(offRequestReasonEditableView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Returns true when the cooldown check fails, so the click handler does not add its
        // generic error toast.
        if (!AppUtil.checkCancelRequestCooldown(this)) return true;

        // リクエスト先 URL の決定
        final String reqUrl = AppUtil.isJcomLinkageType() ? UrlConfig.secCancelAppRequestUrl : UrlConfig.cancelAppRequestUrl;
        // Hides the request area before the request is built, keeping its layout space.
        updateOffRequestView(false);

        // カテゴリに関する処理
        String category = getCategory();
        // getCategory returns null for unsupported block types or an empty category list. The area
        // is then shown again, and false makes the click handler show a generic error toast.
        if (category == null) {
            updateOffRequestView(true);
            return false;
        }

        // Set parameters (form-encoded, UTF-8)
        String reqParam =
                String.format("appname=%s&apptitle=%s&block_category=%s&arid=%s&user_id=%s&message=%s",
                        Uri.encode(appId), Uri.encode(appName), Uri.encode(category),
                        Uri.encode(SettingsStore.commonStore.getString("ARID")),
                        Uri.encode(DeviceSettings.getGroupId()),
                        Uri.encode(offRequestReasonEditableView.getText().toString()));

        // Keeps the task reference after starting it, so onPause can reach its dialog.
        offRequestTask = new CancelRequestTask(this, reqUrl, reqParam);
        offRequestTask.execute();
        // True means the request was handed to the task, not that the server accepted it.
        return true;
    }

    // ブロックタイプに応じたカテゴリ文字列を作成
    private String getCategory() {
        String category = null;
        // Type 0 maps to "11" and type 6 to "-1". Type 3 joins the category ids with '/'. Every
        // other type leaves category null.
        switch (blockType) {
            case 0:
                category = "11";
                break;

            case 3:
                StringBuilder categoryBuf = new StringBuilder(32);
                for (int id : categoryIds) {
                    categoryBuf.append(id);
                    categoryBuf.append('/');
                }
                // Example: ids {12, 34} build "12/34/", and dropping the last character gives
                // "12/34". A single id {5} gives "5". An empty array leaves the buffer empty, so
                // null is returned.
                if (categoryBuf.length() > 1) category = categoryBuf.substring(0, categoryBuf.length() - 1);
                else Log.d("BlockActivity", "getCategory:format error");
                break;

            case 6:
                category = "-1";
                break;

            default:
                Log.d("BlockActivity", "getCategory:type error");
        }
        return category;
    }

    /** カテゴリ名を " / " 区切りで作成 */
    private String getCategoryString() {
        // Each category name is followed by " / ", and the final three characters are cut off.
        // Example: ids {12, 34} with names A and B give "A / B".
        StringBuilder categoryNameBuf = new StringBuilder(32);
        for (int categoryId : categoryIds) {
            categoryNameBuf.append(BlockReasonTable.getCategoryName(categoryId));
            categoryNameBuf.append(" / ");
        }
        String categoryNames;
        // Only an empty category array leaves the buffer this short. In that case the generic
        // reason string is shown instead.
        if (categoryNameBuf.length() > 1)
            categoryNames = categoryNameBuf.substring(0, categoryNameBuf.length() - 3);
        else {
            Log.d("BlockActivity", "getCategoryString:format error");
            return getString(R.string.block_activity_reason);
        }
        return categoryNames;
    }

    void showCancelRequestLayout() {
        // Replaces the whole content view. Any findViewById calls that follow resolve against this
        // layout.
        setContentView(R.layout.blockactivity_block_cancel_request);
    }

    /** 解除リクエスト欄の表示/非表示を切り替える */
    private void setOffRequestVisibility(boolean requestEnabled, boolean keepSize) {
        // Recording the flag here is what onSaveInstanceState later persists.
        blockCancelEnabled = requestEnabled;
        View view = findViewById(R.id.linearLayout_block_off_request);
        // VISIBLE shows the area. INVISIBLE hides it but keeps its space. GONE also collapses the
        // space.
        if (requestEnabled) view.setVisibility(View.VISIBLE);
        else if (keepSize) view.setVisibility(View.INVISIBLE);
        else view.setVisibility(View.GONE);
    }

    /** 解除リクエストの有効/無効を切り替え */
    void updateOffRequestView(boolean visible) {
        // Always keeps the space when hiding. onCreate calls setOffRequestVisibility(false, false)
        // directly when the area should be removed entirely.
        setOffRequestVisibility(visible, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled TemporaryUnblockActivity returns a non-OK result, so nothing happens.
        if (resultCode != RESULT_OK) return; // RESULT_OK 以外は無視

        // Request code 0 is used by the accessibility settings button, both through
        // startActivityForResult and through its direct call when system protect is off.
        if (requestCode == 0) {
            // アクセシビリティ設定へ移動
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            // トーストを表示
            NotificationHelper.showToast(AppUtil.getStringWithAppName(R.string.accessibility_notify));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // NP端末ではテーマを切り替えてから onCreate を呼び出す
        if (BuildVariant.isNpBuild() && DeviceSettings.isNpDevice()) {
            setTheme(R.style.BlockThemeDD);
        }
        super.onCreate(savedInstanceState);

        // This is the default message. The non-browser branch below replaces it for specific block
        // types.
        String msg = getString(R.string.block_activity_reason);

        final Intent intent = getIntent();

        appId = intent.getStringExtra("AppId");
        blockType = intent.getIntExtra("Type", 0);
        appName = intent.getStringExtra("Name");
        categoryIds = intent.getIntArrayExtra("Category");
        specialBrowser = intent.getBooleanExtra("SpecialBrowser", false);
        // Two bits of this flag are tested below. Bit 8 is used in the pre-N NP default-browser
        // logic, and bit 0x10 suppresses killing the blocked app's background processes.
        long flag = intent.getLongExtra("Flag", 0);

        // Used only to decide whether the not-registered message is shown in NP builds.
        final int registerFlag = (AppUtil.getRegistrationType() == 1) ? 1 : 0;

        packageManager = getPackageManager();

        // In safe mode the browser redirect, the admin-page link and the special-browser layout
        // are all skipped.
        final boolean isSafeMode = packageManager.isSafeMode();

        // The browser path is taken outside safe mode in three cases: type 8 in a non-special
        // browser, type 1, or type 10 in standard builds. Every other combination shows the full
        // block page.
        if (!isSafeMode
                && ((blockType == 8 && !specialBrowser)
                || blockType == 1
                || (BuildVariant.isStandardBuild() && blockType == 10))) {
            //ブラウザブロック時の処理
            setContentView(R.layout.blockactivity_browser);

            //ブラウザ起動用Intent
            final Intent browserIntent = new Intent(this, BrowserActivity.class);
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Type 1 opens the forced timer block page action. Type 10 opens the detected URL and
            // passes the filtered app id. Type 8 launches BrowserActivity with no action.
            if (blockType == 1) {
                browserIntent.setAction("ACTION_INTENT.FORCE_TIMER_BLOCK_PAGE");
            } else if (BuildVariant.isStandardBuild() && blockType == 10) {
                // 検出したURLをブラウザで開く
                browserIntent.setAction(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(intent.getStringExtra("AccessibilityDetectUrl")));
                browserIntent.putExtra("ACCESSIBILITY_FILTERED_APP", appId);
            }

            // The Handler is created on the UI thread in onCreate, so the 300 ms delayed launch
            // runs on that thread's looper.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.hasSystemFeature(PackageManager.FEATURE_ACTIVITIES_ON_SECONDARY_DISPLAYS)) {
                        // On O and later, where activities on secondary displays are supported,
                        // the browser is pinned to the default display.
                        BlockActivity.this.startActivity(browserIntent, ActivityOptions.makeBasic().setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle());
                    } else {
                        BlockActivity.this.startActivity(browserIntent);
                    }

                    // onPause で BlockActivity を終了させる
                    finishOnPause = true;
                }
            }, 300);
        } else {
            //ブラウザブロック以外時の処理
            switch (blockType) {
                // Reached only in safe mode, because outside it type 1 takes the browser path
                // above.
                case 1:
                    msg = getString(R.string.device_lock);
                    break;

                case 3:
                    msg = getCategoryString();
                    break;

                case 5:
                    //未同期
                    msg = getString(R.string.block_activity_not_sync);
                    break;

                case 7:
                    // Type 7 puts the category-activity prefix in front of the same " / "-joined
                    // category names used for type 3.
                    msg = getString(R.string.block_activity_category_activity_prefix) + getCategoryString();
                    break;

                case 9:
                    //依存設定による注意喚起表示
                    msg = getString(R.string.block_activity_depend_app, intent.getStringExtra("DependAppName"));
                    break;

                case 6: {
                    //デバッグ
                    if (BuildVariant.isDebugBuild()) {
                        // Type 6 changes the message only in debug builds. Otherwise the default
                        // reason stays.
                        msg = getString(R.string.block_activity_reason_debug);
                    }
                }
            }

            // This must be set before the findViewById calls below, which all look up views in
            // this layout.
            setContentView(R.layout.blockactivity);

            if (BuildVariant.isNpBuild()) {
                if (DeviceSettings.isNpDevice()) {
                    final TextView editText = findViewById(R.id.editText_block_off_request);
                    editText.setBackgroundResource(R.drawable.block_off_request_focus_color_nfp);
                    WindowStyler winStyler = new WindowStyler(getWindow());
                    winStyler.apply(null, false, null, false);
                }
            } else if (BuildVariant.isStandardBuild()) {
                //吹き出しのテキストを設定
                ((TextView) findViewById(R.id.TextView_fukidashi_app)).setText(appName);
                ((TextView) findViewById(R.id.TextView_fukidashi_reason)).setText(msg);
            }

            if (savedInstanceState != null) {
                // Restoring here overrides the field's default of true. It has to come before the
                // visibility decision below, which reads blockCancelEnabled.
                blockCancelEnabled = savedInstanceState.getBoolean("isEnabledBlockCancel", true);
            }

            // 解除リクエストEditTextの処理設定
            InputFilter[] filters = {
                    new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            // Any inserted chunk that contains a control character is rejected as
                            // a whole. Example: pasting "ab\ncd" inserts nothing. The LengthFilter
                            // then caps the field at 32 characters.
                            Pattern pattern = Pattern.compile("\\p{Cntrl}");
                            Matcher match = pattern.matcher(source.toString());
                            if (match.find()) { // マッチする場合
                                return "";
                            }
                            return source;
                        }
                    },
                    new InputFilter.LengthFilter(32)
            };

            TextView offRequestReasonEditableView = findViewById(R.id.editText_block_off_request);
            offRequestReasonEditableView.setFilters(filters);


            // 解除リクエスト送信ボタン
            findViewById(R.id.button_block_off_request).setOnClickListener(new View.OnClickListener() {
              public void onClick(View view) {
                // Network is checked before submitFromButton, so an offline tap shows the network
                // error and never hides the form.
                if (!AppUtil.isNetworkConnected(view.getContext())) {
                    NotificationHelper.showToastResAsync(R.string.network_error);
                    return;
                }
                if (!submitFromButton()) NotificationHelper.showToastResAsync(R.string.generic_error);
              }
            });

            // The area is removed (GONE) for types 7 and 9. In NP builds it is also removed unless
            // registration type is 1 and the app is not a special browser. Otherwise it stays
            // visible only when enabled and the type is not 5, 4 or 1, and not 8 in safe mode. The
            // excluded cases keep the space hidden.
            if (!((blockType == 7 || blockType == 9)
                    || (BuildVariant.isNpBuild() && !(AppUtil.getRegistrationType() == 1 && !specialBrowser)))) {
                if (blockCancelEnabled) {
                    if ((blockType == 5) || (blockType == 4) ||
                            (blockType == 1) ||
                            (isSafeMode && (blockType == 8))) {
                        updateOffRequestView(false);
                    }
                } else updateOffRequestView(false);
            } else {
                setOffRequestVisibility(false, false);
            }

            // 立ち去りボタンの設定
            if ((blockType == 7 || blockType == 9)) {

                String buttonText;

                //立ち去り
                final Intent escapeIntent = AppWatcher.getInstance().buildLaunchIntent(appId);
                // The escape button is configured only when AppWatcher can build a launch intent
                // for appId. Otherwise it is left as the layout defines it.
                if (escapeIntent != null) {
                    Button btn = findViewById(R.id.button_escape);
                    btn.setVisibility(View.VISIBLE);
                    buttonText = AppWatcher.getInstance().buildTosMessage(appName, appId);
                    btn.setText(buttonText);
                    btn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Any exception from launching is caught and logged, so a failed
                            // launch does not crash the block page.
                            try {
                                startActivity(escapeIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            if (BuildVariant.isStandardBuild()) {
                View childWeb = findViewById(R.id.TextView_admin_page);

                final UiModeManager uiModeManager = (UiModeManager) this.getSystemService(UI_MODE_SERVICE);
                // The admin-page text becomes a link only outside safe mode and on non-TV UI
                // modes. In every other case it is made invisible.
                if ((isSafeMode == false)) {
                    // 非セーフモード
                    if (uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
                        // テレビ以外のときのみクリッカブルにする
                        childWeb.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View view) {
                                final Intent browserIntent = new Intent(BlockActivity.this, BrowserActivity.class);
                                browserIntent.setAction(Intent.ACTION_VIEW);
                                // Linkage builds open the area-select URL and other builds open
                                // the navigation URL, both inside this app's BrowserActivity.
                                if (AppUtil.isJcomLinkageType()) {
                                    // 連携版用のURL
                                    Uri uri = Uri.parse(UrlConfig.areaSelectUrl);
                                    browserIntent.setData(uri);
                                } else {
                                    Uri uri = Uri.parse(UrlConfig.naviUrl);
                                    browserIntent.setData(uri);
                                }
                                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                BlockActivity.this.startActivity(browserIntent);
                            }
                        });
                    } else {
                        childWeb.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // セーフモード時はリンクさせない
                    childWeb.setVisibility(View.INVISIBLE);
                }

                // The settings button is shown only when the intent carried an
                // AccessibilityDetectUrl and bgMonitorState() returns 1.
                View btnSettings = findViewById(R.id.TextView_accessibility_settings);
                //アクセシビリティの設定ボタン
                if (intent.getStringExtra("AccessibilityDetectUrl") == null ||
                        AppWatcher.getInstance().bgMonitorState() != 1) {
                    btnSettings.setVisibility(View.INVISIBLE);
                } else {
                    btnSettings.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            //システムプロテクト設定を取得
                            final int settingSP = SettingsStore.commonStore.getInt(CommonSettings.useSystemProtectKey, 1);

                            // With protect on, a deferred BlockDecider over the settings packages
                            // is registered with AppWatcher, and TemporaryUnblockActivity is
                            // started for result. Its RESULT_OK reaches onActivityResult with code
                            // 0, which opens accessibility settings.
                            if (settingSP == 1) {
                                String[] settingsPackages = AppWatcher.getInstance().getSettingsPackages();

                                //設定画面へ遷移
                                BlockDecider blockDecider = new BlockDecider(settingsPackages, null, null, new TemporaryUnblockListener(), null);
                                AppWatcher.getInstance().setDeferredBlock(blockDecider);
                                Intent unblockIntent = new Intent(AppState.appContext, TemporaryUnblockActivity.class);
                                unblockIntent.putExtra("dialog_title", getString(R.string.dialog_title_accessibility));
                                unblockIntent.putExtra("dialog_message", AppUtil.getStringWithAppName(R.string.dialog_message_accessibility));
                                unblockIntent.putExtra("dialog_icon_attr", android.R.attr.alertDialogIcon);
                                unblockIntent.putExtra("use_pending_excluder", true);
                                unblockIntent.putExtra("show_keep_option", false);

                                startActivityForResult(unblockIntent, 0);
                            } else {
                                // With protect off, the confirmation dialog is skipped by calling
                                // onActivityResult directly with RESULT_OK and code 0.
                                onActivityResult(0, RESULT_OK, new Intent());
                            }
                        }
                    });

                    TextView childAccessibility = findViewById(R.id.TextView_admin_page);
                    // The same admin-page view shows the accessibility wording here. Any click
                    // listener set above stays attached.
                    childAccessibility.setText(R.string.block_admin_page_accessibility);
                }
            } else if (BuildVariant.isNpBuild()) {
                if (specialBrowser && !isSafeMode) {
                    // Replaces the whole layout, so the views looked up next for special browsers
                    // come from the special-browser layout.
                    setContentView(R.layout.blockactivity_special_browser);
                    ((TextView) findViewById(R.id.special_browser_block_reason)).setText(getString(R.string.block_activity_reason_special_browser, appName, getString(R.string.application_name)));
                } else {
                    ((TextView) findViewById(R.id.TextView_block_app)).setText(appName);
                    ((TextView) findViewById(R.id.TextView_block_reason)).setText(msg);
                }

                // ブラウザ起動ボタンの実装
                if (specialBrowser && !isSafeMode) {
                    Button btn = findViewById(R.id.launch_browser_button);
                    btn.setText(AppUtil.getStringWithAppName(R.string.block_activity_launch_browser));
                    btn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            final Intent browserIntent = new Intent(BlockActivity.this, BrowserActivity.class);
                            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            BlockActivity.this.startActivity(browserIntent);
                        }
                    });
                }

                // 既定ブラウザ設定ボタンの実装
                if (specialBrowser) {
                    String buttonText = null;
                    final Intent defaultAppIntent;

                    BlockDecider blockDecider = null; // 設定画面を指定したときのブロック判定
                    String activityNames[]; // ブロック判定時に除外する画面名
                    // On N and later the button appears only when this app is not the default
                    // browser, and it opens the default-apps screen. Before N it appears only when
                    // the target package is the default browser, and it opens that app's details
                    // screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // 既定アプリ設定画面を開き、その画面をブロック対象から除外する
                        if (!PackageResolver.isDefaultBrowser(this, "jp.co.obranix.business.ifilter.gpr")) {
                            buttonText = getString(R.string.block_activity_special_browser_info);
                            defaultAppIntent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                            defaultAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
                            // allowAll() is applied after construction. The decider reaches
                            // AppWatcher only when the button is clicked.
                            activityNames = new String[]{"com.android.settings.Settings$AdvancedAppsActivity",
                                    "com.android.settings.SubSettings"};
                            blockDecider = new BlockDecider(null, activityNames, null, null);
                            blockDecider.allowAll();
                        } else {
                            defaultAppIntent = null;
                        }
                    } else {
                        String packageName = appId;
                        String activityTitle = appName;

                        // NP端末でフラグ 8 が立っていない場合は com.android.browser を対象にする
                        if (DeviceSettings.isNpDevice() && ((flag & 8L) != 8L)) {
                            packageName = "com.android.browser";
                            PackageManager packageManager = getPackageManager();
                            try {
                                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                                if (packageInfo != null && packageInfo.applicationInfo != null) {
                                    activityTitle = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                Log.d("BlockActivity", String.format("not found %s", "com.android.browser"));
                                // If the package is not installed, packageName reverts to appId,
                                // while activityTitle keeps the blocked app's name.
                                packageName = appId;
                            }
                        }

                        if (PackageResolver.isDefaultBrowser(this, packageName)) {
                            buttonText = getString(R.string.block_activity_special_browser_info_m, activityTitle);
                            defaultAppIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            defaultAppIntent.setData(Uri.parse("package:" + packageName));
                            defaultAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
                            // アプリ詳細画面をブロック対象から除外する
                            activityNames = new String[]{"com.android.settings.applications.InstalledAppDetails",
                                    "com.android.settings.SubSettings"};
                            blockDecider = new BlockDecider(null, activityNames, null, null);
                            blockDecider.allowAll();
                        } else {
                            defaultAppIntent = null;
                        }
                    }

                    Button btn = findViewById(R.id.default_browser_settings);
                    // The button is configured and made visible only when one of the branches
                    // above chose a text. A null text leaves defaultAppIntent null as well.
                    if (buttonText != null) {
                        btn.setText(buttonText);
                        btn.getPaint().setUnderlineText(true);
                        if (DeviceSettings.isNpDevice()) {
                            btn.setBackgroundResource(R.drawable.list_selector_nfp);
                        }
                        final BlockDecider finalBlockDecider = blockDecider; // 内部クラスからのアクセスのための再定義。
                        btn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                // The settings screen is started first, and the decider is then
                                // registered with pendingBlockFlag.
                                BlockActivity.this.startActivity(defaultAppIntent);
                                if (finalBlockDecider != null) {
                                    AppWatcher.getInstance().setBlockTarget(finalBlockDecider, AppWatcher.pendingBlockFlag);
                                }
                            }
                        });
                        btn.setVisibility(View.VISIBLE);
                    }
                } else if (registerFlag == 0) {
                    // Shown only for non-special browsers in NP builds when registration type is
                    // not 1.
                    findViewById(R.id.no_registered_mgr_msg).setVisibility(View.VISIBLE);
                }
            }

            // 連携版のヘッダー表示
            if (AppUtil.isJcomLinkageType()) {
                ((LinearLayout) findViewById(R.id.productheader)).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                ((ImageView) findViewById(R.id.productlogo)).setImageResource(R.drawable.productlogo_jcom);
            }
        }

        // フラグ 0x10 が立っていない場合はブロック対象アプリのバックグラウンドプロセスを終了させる
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) && ((flag & 0x10L) != 16L)) {
            ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).killBackgroundProcesses(appId);
        }
        // Runs on both the browser and the block-page paths in NP builds.
        if (BuildVariant.isNpBuild()) {
            ActivateInfoActivity.show(this, 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so the default back handling never runs.
        // AppWatcher.stopResident is called instead.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            AppWatcher.getInstance().stopResident();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (BuildVariant.isStandardBuild()) {
            View childAccessibility = findViewById(R.id.TextView_admin_page);
            // Null-checked because the current layout may not contain this view.
            if (childAccessibility != null) {
                childAccessibility.setBackgroundResource(R.color.block_background);
            }
        }

        if (offRequestTask != null) {
            // Dismisses the dialog of any running request so it does not stay shown while the
            // activity is paused.
            offRequestTask.dismissDialog();
        }

        super.onPause();

        // NP端末では終了中の場合に停止処理を行う
        if (BuildVariant.isNpBuild() && DeviceSettings.isNpDevice()) {
            // isFinishing separates a real exit from a pause caused by another activity covering
            // this one.
            if (isFinishing()) {
                AppWatcher.getInstance().stopResident();
            }
        }

        // ブラウザ起動後は BlockActivity を終了させる
        if (finishOnPause) {
            // Set only by the delayed browser launch, so the page closes once the browser is in
            // front.
            finish();
        }
    }

    /** ブロック解除リクエストの有効状態を保存 */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate before the request-area visibility is decided.
        outState.putBoolean("isEnabledBlockCancel", blockCancelEnabled);
    }
}
