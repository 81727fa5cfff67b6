/*
 * Shows one page of the forum site in a WebView, and several instances can be stacked as separate
 * windows. onCreate records the start URL in the shared urlStack and activityStack, logs thread
 * and resource ids to history, and picks themed assets. It waits for the first window-insets pass
 * before loading, so that generateCSS can put the real bar heights into the stylesheet that
 * shouldInterceptRequest serves for mobile_app.css. Every link goes through
 * shouldOverrideUrlLoading and then loadUrlWithCheck. That method loads the link in place, unwinds
 * the stacks to an existing window, starts a new window or hands the link to downloadFile. Back
 * handling, keyboard resizing, the WebAppInterface script bridge and notice notifications all
 * share the fields declared at the top of the class.
 */
package com.elvenia.mobileapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.BackEventCompat;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.elvenia.mobileapp.download.DownloadNameResolver;
import com.elvenia.mobileapp.download.ResumableDownloadManager;
import com.elvenia.mobileapp.ui.LoadingAnimationController;
import com.elvenia.mobileapp.ui.SystemBarUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One instance exists per stacked page. onCreate pushes it onto the shared stacks, and
 * popSelfFromNavigationStacks or loadUrlWithCheck takes it off again.
 */
public class WebViewActivity extends DpiAwareComponentActivity {
    /**
     * Serves as the request code for the file-picker activity and also as the permission request
     * code that onRequestPermissionsResult checks.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * A result with this code either stores the returned userId and recreates the window, or
     * relaunches the login window.
     */
    private static final int LOGIN_REQUEST_CODE = 1001;
    /**
     * This is the same list object as MainActivity's. This class adds to urlStack and
     * activityStack together in onCreate and removes from them by the same index, so position i in
     * both lists is treated as one window.
     */
    private static final List<String> urlStack = MainActivity.urlStack; // 网址栈
    private static final List<Activity> activityStack = MainActivity.activityStack; // Activity 栈
    private WebView mWebView;
    private FrameLayout pageframe;
    private MySwipeRefreshLayout swipe_refresh_layout;
    /**
     * Holds the WebView's pending file-chooser callback. It must be answered once:
     * onShowFileChooser answers an older one with null, and onActivityResult answers it and then
     * clears it.
     */
    private ValueCallback<Uri[]> uploadMessage;
    /**
     * The page this window was opened for. loadUrlWithCheck compares links against it, and it is
     * reassigned to the login page after a logout.
     */
    private String initialUrl;
    /**
     * username and password are the HTTP Basic credentials. They are read from auth_prefs,
     * replaced by the auth dialog, and sent in the Authorization header of downloads and
     * fetchOriginalContent.
     */
    private String username;
    private String password;
    private FrameLayout webviewframe;
    /**
     * Becomes true after the first insets pass has loaded initialUrl. Later inset changes then
     * only update navigationBarHeightOrigin and never reload the page.
     */
    private boolean isNavigationBarHeightGot;
    private FrameLayout loadingOverlay;
    private final LoadingAnimationController loadingAnimationController = new LoadingAnimationController();
    /**
     * Stays true until the first page finishes. Until then, in-place loads in loadUrlWithCheck
     * skip the scan-line animation, because the full loading overlay is already showing.
     */
    private boolean isFirstStart = true; // 是否第一次启动
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private int statusBarHeight = 0;
    private int navigationBarHeight = 0;
    /**
     * Makes HTTP auth prompts run one at a time. A request that arrives while this is true retries
     * every second until the current prompt closes.
     */
    private boolean isAuthDialogShowing;
    /**
     * Set when a logout URL is loaded. The next navigation to the site root is then sent to the
     * login page and the flag is cleared.
     */
    private boolean isLoggingOut;
    private View scanLine;
    /**
     * Guard shared by startScanLineAnimation and stopScanLineAnimation, so repeated calls neither
     * stack animators nor run the fade-out twice.
     */
    private boolean isScanLineAnimationVisible = false;
    private AnimatorSet currentScanLineAnimator;
    /**
     * While true, shouldOverrideUrlLoading swallows every link. It starts from the intent extra
     * and is then set after each page load by the verify-box probe through onVerifyBoxStateChange.
     */
    private boolean isVerifying; // 是否正在人机验证
    /**
     * The Origin values are raw pixels. statusBarHeight and navigationBarHeight are the same
     * values divided by density, for use as CSS px in generateCSS.
     */
    private int statusBarHeightOrigin, navigationBarHeightOrigin;
    private View predictiveBackTarget;
    private OnBackPressedCallback backPressedCallback;
    /**
     * The description of the most recent onReceivedError. It is passed to showError on the offline
     * page when an error page is detected.
     */
    private String errString;
    /**
     * The local offline page that is shown when the network is lost or an error page is found.
     * onCreate switches it to the dark variant in night mode.
     */
    private String ErrUrl = "file:///android_asset/offline.html";
    private String navigationValue = "0";
    private boolean isSideNavActive = false;
    /**
     * While true, back gestures show a prompt instead of leaving, and the predictive back
     * animation is suppressed.
     */
    private boolean isCloudFlare = false;

    // 布局
    private final String baseUrl = "https://www.elvenia.cn";
    /**
     * Fill colour for every custom dialog's rounded background. onCreate switches it to a dark
     * grey in night mode.
     */
    private int DialogBg = Color.WHITE;
    /**
     * Corner radius in pixels for the dialog backgrounds. onCreate replaces the initial value with
     * 18dp converted to pixels.
     */
    private float AlartRadius = 60f;
    /**
     * The path of the signed-in user's profile page. The bare "/members/" is the signed-out
     * default, and it is matched against URL endings to find the profile tab.
     */
    private String userId = "/members/";
    /**
     * Mirrors whether the page reports an open overlay. setOverlayStatus uses it to turn
     * pull-to-refresh off only when the state actually changes.
     */
    private boolean isOverlayContainerActive = false;

    // 夜间模式
    private boolean isNightMode = false; // 是否为夜间模式
    /**
     * The night-mode bits of the configuration the window was built with. A different value in
     * onConfigurationChanged restarts the app.
     */
    private int currentNightMode; // 夜间模式状态
    /**
     * Appended after the base rules in generateCSS. It stays empty in this class.
     */
    private String LoginPageCSS = "";

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate so the window draws behind the system bars. The insets
        // listener further down then adds the bottom padding by hand.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        // Paired with unregisterActivity in onDestroy.
        LoadingAnimationController.registerActivity(this);
        // Pushed here and matched by the urlStack push just below, so both lists gain one entry at
        // the same index.
        activityStack.add(this);
        // 18dp becomes 54 pixels at density 3, and the dialog builders use this as their corner
        // radius.
        AlartRadius = MainActivity.dpToPx(this, 18f);
        // 获取传递过来的网址
        Intent intent = getIntent();
        initialUrl = intent.getStringExtra("url");
        isVerifying = intent.getBooleanExtra("isVerifying", false);
        Log.d("WebViewActivityUrl", "onCreate: " + initialUrl);
        // 将网址添加到已打开窗口栈中
        if (initialUrl != null) {
            // Drops any trailing page suffix, so ".../threads/12/page-3" is stored as
            // ".../threads/12/". The exact-match search in loadUrlWithCheck can then find every
            // page of a thread as one window.
            urlStack.add(initialUrl.replaceAll("page-.*", ""));
        } else {
            // Without a url extra the window falls back to the site root, and that root goes onto
            // the stack in place of the missing URL.
            initialUrl = "https://www.elvenia.cn/";
            urlStack.add("https://www.elvenia.cn/");
        }

        //添加到最近访问列表
        // 定义正则表达式
        String regexTopic = "threads/(\\d+)/";
        String regexRes = "resources/(\\d+)/";

        // "threads/(\d+)/" applied to ".../threads/456/page-2" captures 456. Threads are tried
        // first, so a URL that matches both patterns is recorded as a thread.
        Pattern patternTopic = Pattern.compile(regexTopic);
        Pattern patternRes = Pattern.compile(regexRes);

        Matcher matcherTopic = patternTopic.matcher(initialUrl);
        Matcher matcherRes = patternRes.matcher(initialUrl);

        // 初始化变量
        String type = null;
        int id = -1;

        // 检查是否匹配成功并获取 type 和 id
        if (matcherTopic.find()) {
            type = "threads";
            id = Integer.parseInt(matcherTopic.group(1)); // 提取 id
        } else if (matcherRes.find()) {
            type = "resources";
            id = Integer.parseInt(matcherRes.group(1)); // 提取 id
        }

        // 检查 type 和 id 是否有效
        if (type != null && id != -1) {
            // Reached only when one of the patterns matched. Any other page is not added to the
            // visit history.
            GlobalHistoryManager.getInstance(this).addOrUpdateHistory(type, id);
            Log.d("GlobalHistoryManager", "type: " + type + ", itemId: " + id);
        }

        // 读取用户名密码
        SharedPreferences sp = getSharedPreferences("auth_prefs", MODE_PRIVATE);
        // An empty string means no saved credentials. onReceivedHttpAuthRequest checks for empty
        // values before it proceeds on its own.
        username = sp.getString("username", "");
        password = sp.getString("password", "");

        // 获取UID2
        userId = getSharedPreferences("AppPrefs", MODE_PRIVATE).getString("userId", "/members/");
        // pageframe is the frame whose height adjustWebViewHeight shrinks while the software
        // keyboard is open.
        pageframe = findViewById(R.id.activity_main_bg);
        pageframe.setBackgroundColor(getColor(R.color.webViewBg));

        LinearLayout navigationBar = findViewById(R.id.navigation_bar);

        navigationBar.setBackgroundColor(getColor(R.color.navigation_bar_color));
        webviewframe = findViewById(R.id.webviewframe);
        swipe_refresh_layout = findViewById(R.id.swipe_refresh_layout);

        getSharedPreferences("AppPrefs", MODE_PRIVATE);
        mWebView = findViewById(R.id.activity_main_webview);
        swipe_refresh_layout = findViewById(R.id.swipe_refresh_layout);
        // Sets up settings, clients and the script bridge before any page loads. The first loadUrl
        // happens only later, in the insets listener.
        initWebView(mWebView, 0);

        // 初始化导航栏
        ImageView homeIcon = findViewById(R.id.home);
        ImageView discoverIcon = findViewById(R.id.discover);
        ImageView userIcon = findViewById(R.id.user);
        ImageView resIcon = findViewById(R.id.res);

        // 检测白天模式和夜间模式
        // 获取当前的 Configuration 对象
        Configuration configuration = getApplicationContext().getResources().getConfiguration();

        // 初始化加载动画
        loadingOverlay = findViewById(R.id.loading_overlay);
        scanLine = findViewById(R.id.scan_line);
        ImageView loadingIcon = findViewById(R.id.loading_icon);
        ImageView loadingIconBg = findViewById(R.id.loading_icon_bg);


        // In night mode, switch1 keeps the icons as inflated and forces a white navigation bar
        // instead of the dark assets.
        Boolean switch1 = getSharedPreferences("AppPrefs", MODE_PRIVATE).getBoolean("switch1", false);

        // 根据夜间模式状态应用样式
        switch (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            // The night branch picks dark loading images, the dark offline page and the dark
            // dialog colour, and sets isNightMode, which generateCSS and the dialogs read.
            case Configuration.UI_MODE_NIGHT_YES:
                // 夜间模式样式
                DialogBg = 0xff1c1c1c;
                loadingIconBg.setImageResource(R.drawable.loading_icon_bg_dark);
                loadingIcon.setImageResource(R.drawable.loading_icon_fg_dark);
                ErrUrl = "file:///android_asset/offline_dark.html";
                if (!switch1) {
                    scanLine.setBackground(getDrawable(R.drawable.scan_line_gradient_dark));
                    homeIcon.setImageResource(R.drawable.home_dark);
                    resIcon.setImageResource(R.drawable.res_dark);
                    discoverIcon.setImageResource(R.drawable.discover_dark);
                    userIcon.setImageResource(R.drawable.user_dark);
                }else{
                    navigationBar.setBackgroundColor(Color.WHITE);
                }
                isNightMode = true;
                break;
            // NIGHT_NO leaves the views as inflated. Only other values of the night bits reach the
            // default branch, which sets the light assets explicitly.
            case Configuration.UI_MODE_NIGHT_NO:
                break;
            default:
                // 日间模式样式
                loadingIconBg.setImageResource(R.drawable.loading_icon_bg);
                loadingIcon.setImageResource(R.drawable.loading_icon_fg);
                homeIcon.setImageResource(R.drawable.home);
                resIcon.setImageResource(R.drawable.res);
                discoverIcon.setImageResource(R.drawable.discover);
                userIcon.setImageResource(R.drawable.user);
                scanLine.setBackground(getDrawable(R.drawable.scan_line_gradient));
                isNightMode = false;
                break;
        }

        // 开始动画
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        // The rotation runs until the loading overlay is hidden on the first page finish.
        loadingIcon.startAnimation(rotateAnimation);

        // 显示加载动画
        loadingAnimationController.show(loadingOverlay);

        // 初始化状态栏和底部导航栏高度
        LinearLayout systemBars = findViewById(R.id.systemBars);
        // Measured in pixels, then divided by density so that generateCSS can use it as a CSS
        // length.
        statusBarHeightOrigin = SystemBarUtils.getStatusBarHeight(this.getWindow(), this);
        statusBarHeight = (int) pxToDp(statusBarHeightOrigin);

        // Each insets pass records the bottom system-bar inset. The first pass pads the bar
        // container, builds the CSS with real heights and only then loads initialUrl. For example,
        // a 126px inset at density 3 gives navigationBarHeight 42, and the mobile bottom bar rule
        // gets a height of 112px.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (view, insets) -> {
            androidx.core.graphics.Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            navigationBarHeightOrigin = systemBarsInsets.bottom;
            runOnUiThread(() -> {
                if (isNavigationBarHeightGot) return;
                systemBars.setPadding(0, 0, 0, navigationBarHeightOrigin);
                navigationBarHeight = (int) pxToDp(navigationBarHeightOrigin);
                cssToInject = generateCSS();
                mWebView.loadUrl(initialUrl, MainActivity.extraHeaders);
                isNavigationBarHeightGot = true;
            });
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        mWebView.getSettings().getUserAgentString();
        // onAvailable reloads initialUrl only while a local asset page such as the offline page is
        // showing. onLost replaces whatever is loaded with ErrUrl. Both hop to the UI thread,
        // because connectivity callbacks do not arrive on the main thread.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                runOnUiThread(() -> {
                    if (mWebView.getUrl() != null && mWebView.getUrl().startsWith("file:///android_asset")) {
                        mWebView.loadUrl(initialUrl, MainActivity.extraHeaders);
                    }
                });
            }

            @Override
            public void onLost(@NonNull Network network) {
                runOnUiThread(() -> {
                    // A window that has not loaded anything yet is left alone when the network
                    // drops.
                    if (mWebView.getUrl() != null) {
                        mWebView.loadUrl(ErrUrl);
                    }
                });
            }
        };

        connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Registering calls onAvailable at once if a default network exists. The asset-page check
        // in onAvailable keeps that first call from reloading a normal page. onDestroy unregisters
        // the callback.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);

        // 监听键盘高度变化并调整页面高度
        predictiveBackTarget = findViewById(android.R.id.content);
        // Runs on every layout pass. adjustWebViewHeight sets new layout params only when the
        // height changes, which stops this listener from triggering itself forever.
        predictiveBackTarget.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11 (API 30) 及以上版本使用 WindowInsets 判断键盘
                WindowInsets insets = predictiveBackTarget.getRootWindowInsets();
                if (insets != null) {
                    // The IME bottom inset is 0 while the keyboard is hidden, and
                    // adjustWebViewHeight treats 0 as "restore full height".
                    int imeHeight = insets.getInsets(WindowInsets.Type.ime()).bottom;
                    adjustWebViewHeight(imeHeight);
                }
            } else {
                // Android 11 以下版本使用传统方法
                Rect r = new Rect();
                predictiveBackTarget.getWindowVisibleDisplayFrame(r);
                int screenHeight = predictiveBackTarget.getRootView().getHeight();
                // With a root height of 2400 and a visible frame ending at 1500, the keyboard
                // height is taken as 900.
                int keypadHeight = screenHeight - r.bottom;

                // 调整 WebView 的 FrameLayout 的高度
                adjustWebViewHeight(keypadHeight);
            }
        });
        // Created enabled, and updateBackCallbackEnabled only ever sets it to enabled again. Every
        // back press and gesture therefore goes through these handlers rather than the system
        // default.
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackStarted(@NonNull BackEventCompat backEvent) {
                // The exit animation plays only when back would leave the window, meaning no
                // in-page history and no verification block.
                if (shouldAnimatePredictiveBack()) {
                    loadingAnimationController.onBackStarted(predictiveBackTarget, backEvent.getTouchX(), backEvent.getTouchY());
                }
            }

            @Override
            public void handleOnBackProgressed(@NonNull BackEventCompat backEvent) {
                if (shouldAnimatePredictiveBack()) {
                    loadingAnimationController.onBackProgress(predictiveBackTarget, backEvent.getProgress());
                }
            }

            @Override
            public void handleOnBackCancelled() {
                loadingAnimationController.onBackCancelled(predictiveBackTarget);
            }

            @Override
            public void handleOnBackPressed() {
                // After a gesture, the controller finishes its animation and then calls
                // handlePredictiveBackCommit. A plain key press or button press skips straight to
                // handleBackPress.
                if (loadingAnimationController.isPredictiveBackInProgress()) {
                    loadingAnimationController.onBackInvoked(predictiveBackTarget, () -> handlePredictiveBackCommit());
                } else {
                    handleBackPress();
                }
            }
        };
        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
        updateBackCallbackEnabled();
        // The baseline that onConfigurationChanged compares against.
        currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    /**
     * 恢复Activity时，更新UID2
     */
    @Override
    protected void onResume() {
        // Reads userId again, because a login in another window may have changed it. setUserId
        // then rewrites the matching profile entries in urlStack.
        super.onResume();
        LoadingAnimationController.updateActivitySnapshot(this);
        setUserId(getSharedPreferences("AppPrefs", MODE_PRIVATE).getString("userId", "/members/"));
        updateBackCallbackEnabled();
    }

    @Override
    protected void onPause() {
        LoadingAnimationController.updateActivitySnapshot(this);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the night bits are compared, so other configuration changes leave the window as it
        // is.
        int nightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (currentNightMode != nightMode) {
            currentNightMode = nightMode;
            // Theme assets are chosen only in onCreate, so the whole app is restarted to rebuild
            // every stacked window in the new mode.
            restartApp();
        }
    }

    /**
     * Checked in order: the verification block, then history back on attachment or download pages
     * with the scan line, then plain history back, and finally closing the window.
     */
    private void handleBackPress() {
        if (isCloudFlare) {
            MiuiToastKt.showExtToast("请完成人机验证", 5000L);
            updateBackCallbackEnabled();
            return;
        }

        String currentUrl = mWebView.getUrl();
        // Attachment and download pages are loaded in place by loadUrlWithCheck. Going back from
        // them reloads the previous page, so the scan line shows that progress.
        if (currentUrl != null && mWebView.canGoBack() && (currentUrl.contains("/attachments/") || currentUrl.contains("/download"))) {
            mWebView.goBack();
            startScanLineAnimation();
            // Posted so that it runs after the goBack navigation has been queued.
            mWebView.post(this::updateBackCallbackEnabled);
            return;
        }

        if (mWebView.canGoBack()) {
            mWebView.goBack();
            mWebView.post(this::updateBackCallbackEnabled);
            return;
        }

        // When there is no history left the window closes, and onDestroy then removes it from the
        // shared stacks.
        finish();
    }

    /**
     * Called once the predictive back animation has finished. It reuses handleBackPress when the
     * WebView can still go back, and otherwise closes without a second transition.
     */
    private void handlePredictiveBackCommit() {
        if (isCloudFlare) {
            MiuiToastKt.showExtToast("请完成人机验证", 5000L);
            return;
        }

        if (canHandleInAppBack()) {
            handleBackPress();
            return;
        }

        finishWithoutAnimation();
    }

    /**
     * Returns true while isCloudFlare is set, so shouldAnimatePredictiveBack never plays the exit
     * animation during verification.
     */
    private boolean canHandleInAppBack() {
        if (isCloudFlare) {
            return true;
        }
        return mWebView != null && mWebView.canGoBack();
    }

    private boolean shouldAnimatePredictiveBack() {
        return !isCloudFlare && !canHandleInAppBack();
    }

    /**
     * Only ever enables the callback. The null check covers calls posted after onDestroy has
     * cleared the field.
     */
    private void updateBackCallbackEnabled() {
        if (backPressedCallback != null) {
            backPressedCallback.setEnabled(true);
        }
    }

    /**
     * Uses lastIndexOf to find this window and removes the URL at the same index. If urlStack is
     * shorter, it drops the last URL instead. For example, with windows [A,B,C] and URLs
     * [u0,u1,u2], finishing C removes u2. If loadUrlWithCheck already removed this window, the
     * index is -1 and nothing changes.
     */
    private void popSelfFromNavigationStacks() {
        int index = activityStack.lastIndexOf(this);
        if (index >= 0) {
            activityStack.remove(index);
            if (index < urlStack.size()) {
                urlStack.remove(index);
            } else if (!urlStack.isEmpty()) {
                urlStack.remove(urlStack.size() - 1);
            }
        }
    }

    /**
     * Starts the launch activity with CLEAR_TOP, closes every activity in the task, then ends the
     * process. This also resets the static stacks shared with MainActivity.
     */
    private void restartApp() {
        final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (intent != null) {
            startActivity(intent);
        }
        finishAffinity();
        System.exit(0);
    }


    @Override
    protected void onDestroy() {
        // The stack entries are removed only when the activity is really finishing.
        unregisterNetworkCallback();
        if (isFinishing()) {
            popSelfFromNavigationStacks();
        }
        loadingAnimationController.onHostDestroy(predictiveBackTarget);
        LoadingAnimationController.unregisterActivity(this);
        // The WebView is destroyed after the animation controller has released the content view.
        mWebView.destroy();
        // Cleared so that any updateBackCallbackEnabled still posted on the WebView becomes a
        // no-op.
        backPressedCallback = null;
        super.onDestroy();
    }

    /**
     * The predictive back animation has already moved the content, so the normal exit transition
     * is turned off.
     */
    private void finishWithoutAnimation() {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Unregistering a callback that is not registered throws, and that exception is swallowed
     * here.
     */
    private void unregisterNetworkCallback() {
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {
                // 忽略异常
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A single pick arrives as the data string and several picks as ClipData. A cancel leaves
        // results null. The callback is always answered, because the WebView opens no further
        // chooser until it is.
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == uploadMessage) return;
            Uri[] results = null;
            if (resultCode == RESULT_OK && data != null) {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                } else if (data.getClipData() != null) {
                    results = new Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                }
            }
            uploadMessage.onReceiveValue(results);
            uploadMessage = null;
        }
        // On success, the returned userId is stored and the window recreated. Any other result
        // starts the login window again straight away.
        if (requestCode == LOGIN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // 获取登录后的用户信息
                userId = data.getStringExtra("userId");
                SharedPreferences sp = getSharedPreferences("AppPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("userId", userId);
                editor.apply();
                recreate();
            }else {
                // 重新登录
                Intent loginIntent = new Intent(this, WebViewActivity.class);
                loginIntent.putExtra("isLoginActivity", true);
                loginIntent.putExtra("targetUrl", "https://www.elvenia.cn/login/");
                startActivityForResult(loginIntent, LOGIN_REQUEST_CODE);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // An empty grantResults array means the request was interrupted, and it is treated the
            // same as a denial.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                MiuiToastKt.showExtToast("米坛社区需要文件读写权限", 5000L);
            }
        }
    }

    private void checkChromeVersionFromUserAgent(String userAgent) {
        String[] parts = userAgent.split(" ");
        boolean isChromiumBased = false;
        for (String part : parts) {
            if (part.contains("Chrome/")) {
                isChromiumBased = true;
                String version = part.split("/")[1].split("\\.")[0];
                int versionNumber = Integer.parseInt(version);
                if (versionNumber < 90) {
                    showWebviewUpdateDialog("您的 WebView 版本过旧，存在显示问题，请前往更新以获得完整的体验。");
                }
                break;
            }
        }
        if (!isChromiumBased) {
            showWebviewUpdateDialog("未检测到 Chrome 版本信息，请确保您的设备支持 WebView 并已正确安装。");
        }
    }

    /**
     * Builds its dialog the same way as the other dialogs in this class. The positive button opens
     * an external download page in a browser.
     */
    private void showWebviewUpdateDialog(String message) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_custom, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        // Dims the screen at half strength. The window background is made transparent so that the
        // rounded SmoothRoundRectDrawable shows its corners.
        Objects.requireNonNull(dialog.getWindow()).setDimAmount(0.5f);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        FrameLayout customDialogLayout = dialogView.findViewById(R.id.auth_dialog_custom_layout);
        SmoothRoundRectDrawable roundRectDrawable = new SmoothRoundRectDrawable(DialogBg, AlartRadius);
        customDialogLayout.setBackground(roundRectDrawable);

        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
        TextView positiveButton = dialogView.findViewById(R.id.dialog_positive_button);
        TextView negativeButton = dialogView.findViewById(R.id.dialog_negative_button);
        ImageView dialogDivider = dialogView.findViewById(R.id.action_divider_img);

        if (isNightMode) {
            dialogDivider.setImageResource(R.drawable.divider_dark);
        } else {
            dialogDivider.setImageResource(R.drawable.divider);
        }

        dialogTitle.setText("更新 WebView");
        dialogMessage.setText(message);

        positiveButton.setOnClickListener(view -> {
            Intent downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.123pan.cn/s/Zg85Vv-Fte8.html"));
            startActivity(downloadIntent);
            dialog.dismiss();
        });

        negativeButton.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * 将数值除以屏幕密度
     *
     * @param pxValue 原始数值
     * @return 除以屏幕密度后的数值
     */
    public float pxToDp(float pxValue) {
        // For example, 84 pixels at density 2.75 becomes about 30.5.
        final float scale = getResources().getDisplayMetrics().density;
        return pxValue / scale;
    }

    /**
     * Copies the font from assets into private storage once, in 1 KB chunks. A file that already
     * exists is never overwritten.
     */
    private void copyFontToStorageIfNotExist(String fontFileName) {
        File fontFile = new File(getFilesDir(), fontFileName);

        // 如果字体文件在私有目录中不存在，则从 assets 中复制过去
        if (!fontFile.exists()) {
            try {
                InputStream is = getAssets().open("fonts/" + fontFileName);
                FileOutputStream fos = new FileOutputStream(fontFile);

                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }

                fos.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Built in the insets listener before the first load. shouldInterceptRequest reads it on a
     * WebView background thread for each request to mobile_app.css.
     */
    private String cssToInject;

    /**
     * Builds the injected stylesheet from the bar heights. With statusBarHeight 32 and
     * navigationBarHeight 42, headers get a 32px top margin, the floating staff bar sits at 128px,
     * the sticky submit row gets a 40.5px bottom margin and the page wrapper 52px of bottom
     * padding.
     */
    private String generateCSS() {
        String script = " @font-face { font-family: 'Inter'; src: url('Inter-Medium.woff2'); font-weight: 500; } " +
                "@font-face { font-family: 'Inter'; src: url('Inter-SemiBold.woff2'); font-weight: 600; } " +
                "@font-face { font-family: 'Inter'; src: url('Inter-Bold.woff2'); font-weight: 700; } " +
                ".flashMessage, .fancybox__container, .p-nav-inner, .p-nav-mobile-left[style=\"position: absolute; top: 0;" +
                "left: 0;z-index: 10; height: 60px;display: flex;align-items: center; padding-left: 20px; \"], div.p-nav-smallLogo .p-body-sideNavTrigger {" +
                " margin-top: " + statusBarHeight + "px !important; } .p-nav-mobile-bottom { display:none !important; padding-bottom: " + navigationBarHeight + "px !important; " +
                "height: " + (navigationBarHeight + 70) + "px !important; } .fancybox__container { padding-bottom: " + navigationBarHeight + "px !important; } " +
                ".offCanvasMenu-content, .p-pageWrapper { padding-bottom: " + (navigationBarHeight + 10) + "px !important; } " +
                ".has-js .formSubmitRow.formSubmitRow--sticky.is-sticky .formSubmitRow-main { margin-bottom: " + (navigationBarHeight - 1.5) + "px !important; } " +
                "div.offCanvasMenu .p-body-sideNavContent { margin-top: " + statusBarHeight + "px !important; } " +
                ".p-navSticky { background: white; } .overlay { margin-top: " + (statusBarHeight + 16) + "px !important;  margin-bottom: " + (navigationBarHeight + 10) + "px !important; } " +
                ".p-footer-row {display: none;} .goToAppSettings { display: block !important; } .app-widgets-button { display: unset !important; } " +
                ".notice.firstNotice {margin-top: " + (statusBarHeight + 10) + "px !important; } .floating-staffBar { bottom: " + (navigationBarHeight + 86) + "px !important; } " +
                ".button--provider--passkey, #loginBanner{ display:none !important;} " +
                " @media (max-width: 800px) { " +
                " .u-bottomFixer.js-bottomFixTarget { bottom: 0 !important; } " +
                " .u-bottomFixer.js-bottomFixTarget .notices>:last-child { margin-bottom: " + (navigationBarHeight + 10) + "px !important; } " +
                ".sticky-qr-wrapper{min-height: " + (navigationBarHeight + 70) + "px; padding-bottom: " + navigationBarHeight + "px;} .is-firstPost .reaction {bottom: " + (navigationBarHeight + 22) + "px !important;}\n" +
                "    .has-js .formSubmitRow.formSubmitRow--sticky.is-sticky .formSubmitRow-controls {\n" +
                "        background: none !important;\n" +
                "    }\n" +
                "} @media (max-width: 800px) {\n" +
                "    .has-js .formSubmitRow.formSubmitRow--sticky.is-sticky button {\n" +
                "        box-shadow: 0 10px 15px -3px hsl(0, 0%, 0%, .1), 0 4px 6px -4px hsl(0, 0%, 0%, .1) !important;\n" +
                "        border: 1px solid hsl(0, 0%, 0%, .1) !important;\n" +
                "    }\n" +
                "} ";
        // 追加登录页面样式
        script += LoginPageCSS;

        // The night rules from MainActivity are added only in night mode and only while
        // MainActivity.isWebviewNightModeOn is false.
        if (isNightMode && !MainActivity.isWebviewNightModeOn) {
            script += MainActivity.NightModeCSS;
        }
        return script;
    }

    /**
     * Shows a single-button dialog for page alerts. Pressing the button calls confirm on the
     * JsResult, which lets the page script continue.
     */
    private void showCustomAlertDialog(String title, String message, JsResult result) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_custom, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        Objects.requireNonNull(dialog.getWindow()).setDimAmount(0.5f);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        FrameLayout customDialogLayout = dialogView.findViewById(R.id.auth_dialog_custom_layout);
        SmoothRoundRectDrawable roundRectDrawable = new SmoothRoundRectDrawable(DialogBg, AlartRadius);
        customDialogLayout.setBackground(roundRectDrawable);

        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
        TextView positiveButton = dialogView.findViewById(R.id.dialog_positive_button);
        TextView negativeButton = dialogView.findViewById(R.id.dialog_negative_button);
        LinearLayout actionLayout = dialogView.findViewById(R.id.action_divider);

        dialogTitle.setText(title);
        dialogMessage.setText(message);

        positiveButton.setText("确定");
        positiveButton.setOnClickListener(view -> {
            if (result != null) {
                result.confirm();
            }
            dialog.dismiss();
        });

        // The divider and cancel button are hidden, so only the confirm button remains.
        actionLayout.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);

        dialog.show();
    }

    /**
     * Sends the saved credentials as "username:password" in Base64 Basic auth and reads the whole
     * body with the platform default charset. A non-2xx status throws from getInputStream. The
     * call blocks, so it needs a background thread, and the connection is closed in every case.
     */
    private String fetchOriginalContent(String url) throws IOException {
        URL originalUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) originalUrl.openConnection();
        String auth = username + ":" + password;
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes()));

        try {
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            return outputStream.toString();
        } finally {
            connection.disconnect();
        }
    }

    private void loadUrlWithCheck(String url) {
        // The checks below run in order and the first match wins. Here, a login window that gets
        // sent to the site root after signing in goes to the account details page instead.
        if (initialUrl.endsWith("/login/") && url.endsWith("www.elvenia.cn/")) {
            // url拦截重定向
            mWebView.loadUrl("https://www.elvenia.cn/account/account-details", MainActivity.extraHeaders);
            startScanLineAnimation();
            return;
        }
        // The logout URL loads in place, and the flag makes the next redirect to the root go to
        // the login page.
        if (url.contains("/login/logout")) {
            mWebView.loadUrl(url, MainActivity.extraHeaders);
            startScanLineAnimation();
            isLoggingOut = true;
            return;
        }
        // The window becomes the login window: initialUrl is switched, so the checks below then
        // treat this window as one.
        if (isLoggingOut && url.endsWith("www.elvenia.cn/")) {
            mWebView.loadUrl("https://www.elvenia.cn/login/", MainActivity.extraHeaders);
            initialUrl = "https://www.elvenia.cn/login/";
            startScanLineAnimation();
            isLoggingOut = false;
            return;
        }
        // A login window loads every site link in place instead of opening new windows.
        if (initialUrl.endsWith("/login/")) {
            startScanLineAnimation();
            mWebView.loadUrl(url, MainActivity.extraHeaders);
            return;
        }
        // A widgets window keeps showing itself when the site root is requested, with no scan
        // line.
        if (initialUrl.endsWith("/elvenia-app-widgets/") && url.endsWith("www.elvenia.cn/")) {
            mWebView.loadUrl("https://www.elvenia.cn/elvenia-app-widgets/", MainActivity.extraHeaders);
            return;
        }
        // A signed-in user (userId not the default) who follows an attachment link without the
        // preview marker gets a download instead of a page load.
        if (!url.contains("#imgprew") && url.contains("/attachments/") && !userId.equals("/members/")) {
            // 附件直接下载
            downloadFile(url, null, null, null);
            return;
        }
        // Attachment links for signed-out users, download pages and links marked with #resflag are
        // loaded in place. The scan line shows only after the first page has finished.
        if (url.contains("/attachments/") || url.contains("/download") || url.contains("#resflag")) {
            // 不创建新活动
            if (!isFirstStart) {
                startScanLineAnimation();
            }
            mWebView.loadUrl(url, MainActivity.extraHeaders);
            return;
        }
        // 检查当前地址与跳转地址首页是否相同
        if (initialUrl.replaceAll("page-.*", "").equals(url.replaceAll("page-.*", ""))) {
            // Reached when both URLs reduce to the same thread root: ".../threads/7/page-2" and
            // ".../threads/7/page-5" both become ".../threads/7/", so the new page loads in this
            // window.
            if (!isFirstStart) {
                startScanLineAnimation();
            }
            mWebView.loadUrl(url, MainActivity.extraHeaders);
            return;
        }
        // Handles tab roots: home, what's new, the user's profile and the member list. The loop
        // takes the first stack entry that is any tab root, stores which tab was requested in
        // navigationValue (0, 1 or 2) and finishes every window above that entry without loading
        // the URL.
        if (url.endsWith("/whats-new/") || url.endsWith(userId) || url.equals("https://www.elvenia.cn/") || url.endsWith("/members/")) {
            // 检查是否在栈中
            for (int i = 0; i < urlStack.size(); i++) {
                if ((urlStack.get(i).equals("https://www.elvenia.cn/") || urlStack.get(i).endsWith(userId) || urlStack.get(i).endsWith("/whats-new/"))) {
                    // 更新 navigationValue
                    SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    if (url.equals("https://www.elvenia.cn/")) {
                        editor.putString("navigationValue", "0");
                    } else if (url.endsWith("/whats-new/")) {
                        editor.putString("navigationValue", "1");
                    } else {
                        editor.putString("navigationValue", "2");
                    }
                    editor.apply();

                    // Works from the top down to i+1, so removing from the end keeps lower indices
                    // valid. With windows [home, thread, profile] and a home tap, i is 0 and
                    // windows 2 and 1 close. Their onDestroy then finds nothing left to remove.
                    for (int j = activityStack.size() - 1; j > i; j--) {
                        Activity activity = activityStack.get(j);
                        activity.finish();
                        urlStack.remove(j);
                        activityStack.remove(j);
                    }
                    return;
                }
            }
        } else {
            // 检查当前地址是否在栈中
            for (int i = 0; i < urlStack.size(); i++) {
                // Any other link that exactly matches a stored window unwinds to that window as it
                // is, without reloading it. A link with no match opens a new window.
                if (urlStack.get(i).equals(url)) {
                    // 如果找到，关闭该 URL 之后的所有窗口
                    for (int j = activityStack.size() - 1; j > i; j--) {
                        Activity activity = activityStack.get(j);
                        activity.finish();
                        urlStack.remove(j);
                        activityStack.remove(j);
                    }
                    return;
                }
            }
            // 如果未找到相同的网址，添加新窗口
            Intent newIntent = new Intent(this, WebViewActivity.class);
            newIntent.putExtra("url", url);
            startActivity(newIntent);
            return;
        }
        // 如果未找到相同的网址，添加新窗口
        Intent newIntent = new Intent(this, WebViewActivity.class);
        newIntent.putExtra("url", url);
        startActivity(newIntent);
        if (initialUrl.endsWith("/payment-success-redirect")) {
            finish();
        }
    }

    /**
     * The frame height becomes screen height minus keyboard height, for example 2400 − 900 = 1500.
     * A keyboard height of 0 or less restores MATCH_PARENT.
     */
    private void adjustWebViewHeight(int keypadHeight) {
        ViewGroup.LayoutParams params = pageframe.getLayoutParams();
        int oldHeight = params.height;
        if (keypadHeight > 0) {
            // 键盘弹出，调整 WebView 的 FrameLayout 的高度
            params.height = getResources().getDisplayMetrics().heightPixels - keypadHeight;
        } else {
            // 键盘隐藏，恢复 WebView 的 FrameLayout 的高度
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (params.height != oldHeight) pageframe.setLayoutParams(params); // 未变化时不再请求布局，否则每次布局回调都会再次布局
    }

    /**
     * Collects credentials for an HTTP auth challenge. Both buttons clear isAuthDialogShowing, and
     * the delayed retries in onReceivedHttpAuthRequest wait for that.
     */
    private void showAuthDialog(HttpAuthHandler handler) {
        // Inflate 自定义布局
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.auth_dialog_custom, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        // Create dialog
        final AlertDialog dialog = builder.create();
        Objects.requireNonNull(dialog.getWindow()).setDimAmount(0.5f);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // 设置动态圆角背景
        FrameLayout customDialogLayout = dialogView.findViewById(R.id.auth_dialog_custom_layout);
        SmoothRoundRectDrawable roundRectDrawable = new SmoothRoundRectDrawable(DialogBg, AlartRadius);
        customDialogLayout.setBackground(roundRectDrawable);

        TextView authDialogTitle = dialogView.findViewById(R.id.auth_dialog_title);
        EditText authDialogUsername = dialogView.findViewById(R.id.auth_dialog_username);
        EditText authDialogPassword = dialogView.findViewById(R.id.auth_dialog_password);
        TextView authDialogPositiveButton = dialogView.findViewById(R.id.auth_dialog_positive_button);
        TextView authDialogNegativeButton = dialogView.findViewById(R.id.auth_dialog_negative_button);

        ImageView dialogDivider = dialogView.findViewById(R.id.action_divider_img);
        if (isNightMode) {
            dialogDivider.setImageResource(R.drawable.divider_dark);
        } else {
            dialogDivider.setImageResource(R.drawable.divider);
        }

        authDialogTitle.setText("身份验证");

        // The entered values are saved to auth_prefs, so later challenges with saved credentials
        // proceed without asking and downloads send them too.
        authDialogPositiveButton.setOnClickListener(view -> {
            username = authDialogUsername.getText().toString();
            password = authDialogPassword.getText().toString();
            SharedPreferences sp = getSharedPreferences("auth_prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("username", username);
            editor.putString("password", password);
            editor.apply();
            handler.proceed(username, password);
            isAuthDialogShowing = false;
            dialog.dismiss();
        });

        authDialogNegativeButton.setOnClickListener(view -> {
            handler.cancel();
            isAuthDialogShowing = false;
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * isForce equal to "true" hides the cancel button and divider, leaving only the update button,
     * because touching outside is also disabled. "<br>" in the update log becomes a line break,
     * and an empty log keeps the layout's default text.
     */
    private void showUpdateDialog(String newVersion, String downloadUrl, String updateLog, String isForce) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.update_dialog_custom, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        Objects.requireNonNull(dialog.getWindow()).setDimAmount(0.5f);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        FrameLayout customDialogLayout = dialogView.findViewById(R.id.auth_dialog_custom_layout);
        SmoothRoundRectDrawable roundRectDrawable = new SmoothRoundRectDrawable(DialogBg, AlartRadius);
        customDialogLayout.setBackground(roundRectDrawable);

        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
        TextView updateLogText = dialogView.findViewById(R.id.update_log);
        TextView positiveButton = dialogView.findViewById(R.id.dialog_positive_button);
        TextView negativeButton = dialogView.findViewById(R.id.dialog_negative_button);
        ImageView dialogDivider = dialogView.findViewById(R.id.action_divider_img);

        if (isForce.equals("true")) {
            dialogDivider.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        }

        // 设置分割线图片
        if (isNightMode) {
            dialogDivider.setImageResource(R.drawable.divider_dark);
        } else {
            dialogDivider.setImageResource(R.drawable.divider);
        }

        // 设置对话框内容
        dialogTitle.setText("发现新版本");
        dialogMessage.setText(newVersion);
        if (!updateLog.isEmpty()) {
            updateLogText.setText(updateLog.replace("<br>", "\n"));
        }

        // 设置按钮点击事件
        positiveButton.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
            startActivity(intent);
            dialog.dismiss();
        });

        negativeButton.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    /**
     * "/members/0/" counts as signed out. On a change, each stack entry that starts with the site
     * base plus the old id is rewritten: with old id "/members/" and new id "/members/name.12/",
     * ".../members/" becomes ".../members/name.12/". The new id is then saved.
     */
    public void setUserId(String newUserId) {
        if (newUserId.equals("/members/0/")) {
            newUserId = "/members/";
        }
        if (!this.userId.equals(newUserId)) {
            // 更新 urlStack 中的相关链接
            for (int i = 0; i < urlStack.size(); i++) {
                String url = urlStack.get(i);
                if (url.equals(baseUrl + this.userId) || url.startsWith(baseUrl + this.userId)) {
                    String updatedUrl = url.replace(baseUrl + this.userId, baseUrl + newUserId);
                    urlStack.set(i, updatedUrl);
                }
            }
            // 更新本地存储的 userId
            this.userId = newUserId;
            SharedPreferences sp = getSharedPreferences("AppPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("userId", newUserId);
            editor.apply();
        }
    }

    /**
     * The guard is read before posting but set inside the posted block. The line moves from one
     * screen height below to one screen height above every second and repeats until stopped.
     */
    private void startScanLineAnimation() {
        if (isScanLineAnimationVisible) {
            return;
        }

        runOnUiThread(() -> {
            isScanLineAnimationVisible = true;
            scanLine.setVisibility(View.VISIBLE);

            float screenHeight = getResources().getDisplayMetrics().heightPixels;
            ObjectAnimator translateY = ObjectAnimator.ofFloat(scanLine, "translationY", screenHeight, -screenHeight);
            translateY.setDuration(1000);
            translateY.setRepeatCount(ObjectAnimator.INFINITE);
            translateY.setRepeatMode(ObjectAnimator.RESTART);
            currentScanLineAnimator = new AnimatorSet();
            currentScanLineAnimator.play(translateY);
            currentScanLineAnimator.start();
        });
    }

    /**
     * Cancels the movement at once, then fades the line out over 300 ms. When the fade ends, the
     * line is hidden and its alpha is reset to 1 so the next start shows it fully.
     */
    private void stopScanLineAnimation() {
        if (!isScanLineAnimationVisible) {
            return;
        }
        if (currentScanLineAnimator != null && currentScanLineAnimator.isRunning()) {
            currentScanLineAnimator.cancel(); // 立即停止所有动画
        }

        runOnUiThread(() -> {
            isScanLineAnimationVisible = false;
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(scanLine, "alpha", 1f, 0f);
            fadeOut.setDuration(300); // 300ms 淡出动画
            fadeOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    scanLine.setVisibility(View.GONE);
                    scanLine.setAlpha(1f); // 重置透明度为下次动画做准备
                }
            });
            fadeOut.start();
        });
    }

    public void openSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    public void openDownloadsActivity() {
        Intent intent = new Intent(this, DownloadManagerActivity.class);
        startActivity(intent);
    }

    /**
     * The URL is held in a one-element array so the lambda can strip the fragment from it. The
     * file name is chosen from the guessed name, an explicit fileName and DownloadNameResolver,
     * and a '#' fragment overrides all of them. For example, ".../attachments/9/#my%20file.zip"
     * gives "my file.zip" and ".../attachments/9/".
     */
    private void downloadFile(String url, String contentDisposition, String mimeType, String fileName) {
        final String[] downloadUrl = {url};
        runOnUiThread(() -> {
            try {
                String guessedName = URLUtil.guessFileName(url, contentDisposition, mimeType);
                String preferredName = fileName == null ? guessedName : fileName;
                String resolvedName = DownloadNameResolver.resolve(downloadUrl[0], contentDisposition, mimeType, preferredName);
                Log.d("downloadFile", "Downloading " + resolvedName + " from " + downloadUrl[0]);
                // 网址中 # 之后的部分作为文件名
                int hashIndex = downloadUrl[0].lastIndexOf('#');
                if (hashIndex != -1) {
                    resolvedName = URLDecoder.decode(downloadUrl[0].substring(hashIndex + 1), "UTF-8");
                    downloadUrl[0] = downloadUrl[0].substring(0, hashIndex);
                }
                // The download manager gets the Basic credentials, the WebView cookies for the URL
                // and the WebView user agent, so the request carries the same credentials as the
                // page.
                Map<String, String> headers = new HashMap<>();
                String auth = username + ":" + password;
                headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes()));
                headers.put("cookie", CookieManager.getInstance().getCookie(downloadUrl[0]));
                headers.put("User-Agent", mWebView.getSettings().getUserAgentString());
                ResumableDownloadManager.getInstance(this).enqueue(downloadUrl[0], resolvedName, headers);
                startActivity(new Intent(this, DownloadManagerActivity.class));
                // Enqueues the download, opens the downloads screen, and moves the WebView back
                // off the page that started the download.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Registered as "AndroidInterface". Bridge methods are called on a WebView background thread,
     * so methods that touch views or activity state post to the UI thread. saveFooterText and
     * saveNoticeText run in place because they only write preferences and post notifications.
     */
    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void openSettings() {
            // A temporary WebView is used to clear the app's WebView cache and the client
            // certificate choices. Once the certificate clearing reports back, it is destroyed and
            // the app restarts.
            runOnUiThread(() -> {
                final WebView webView = new WebView(mContext);
                webView.loadUrl("about:blank");
                webView.clearHistory();
                webView.clearCache(true);
                Runnable callback = () -> runOnUiThread(() -> {
                    webView.destroy();
                    restartApp();
                });
                WebView.clearClientCertPreferences(callback);
            });
        }

        @JavascriptInterface
        public int getNavigationBarHeight() {
            // Returns the density-scaled value that generateCSS also uses, not raw pixels.
            return navigationBarHeight;
        }

        /**
         * Closes this window outright. It does not step back through WebView history.
         */
        @JavascriptInterface
        public void goBack() {
            // 关闭当前页面
            Log.d("WebViewActivity", "goBack");
            ((Activity) mContext).runOnUiThread(() -> finish());
        }

        @JavascriptInterface
        public void setUserId(String uid) {
            ((WebViewActivity) mContext).runOnUiThread(() -> ((WebViewActivity) mContext).setUserId(uid));
        }

        @JavascriptInterface
        public void goToAppSettings() {
            ((WebViewActivity) mContext).runOnUiThread(() -> ((WebViewActivity) mContext).openSettingsActivity());
        }

        @JavascriptInterface
        public void goToAppDownloads() {
            ((WebViewActivity) mContext).runOnUiThread(() -> ((WebViewActivity) mContext).openDownloadsActivity());
        }

        @JavascriptInterface
        public void saveFooterText(String footerText) {
            ((WebViewActivity) mContext).saveFooterText(footerText);
        }

        @JavascriptInterface
        public void setUnreadConversationsCount(int count) {
            ((WebViewActivity) mContext).runOnUiThread(() -> ((WebViewActivity) mContext).setUnreadConversationsCount(count));
        }

        @JavascriptInterface
        public void updateOverlayStatus(boolean isActive) {
            ((WebViewActivity) mContext).runOnUiThread(() -> ((WebViewActivity) mContext).setOverlayStatus(isActive));
        }

        @JavascriptInterface
        public void saveNoticeText(String noticeText) {
            ((WebViewActivity) mContext).saveNoticeText(noticeText);
        }

        /**
         * Called by the probe script run in onPageFinished. While a verify box is present, link
         * taps are ignored and a prompt is shown.
         */
        @JavascriptInterface
        public void onVerifyBoxStateChange(boolean isExists) {
            runOnUiThread(() -> {
                if (isExists) {
                    isVerifying = true;
                    MiuiToastKt.showExtToast("请完成人机验证", 5000L);
                } else {
                    isVerifying = false;
                }
            });
        }
    }

    /**
     * Overwrites footer_text in AppPrefs with the latest value the page reports.
     */
    public void saveFooterText(String footerText) {
        SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("footer_text", footerText);
        editor.apply();
    }

    /**
     * Passkey messages are accepted only from the site base origin, and only where the web-message
     * feature exists. The "__webauthn_interface__" name must match the hook script injected in
     * onPageStarted.
     */
    public void initWebView(WebView webView, int targetUrlNum) {
        CredentialManagerHandler credentialManagerHandler = new CredentialManagerHandler(WebViewActivity.this);
        PasskeyWebListener passkeyWebListener = new PasskeyWebListener(WebViewActivity.this, credentialManagerHandler);
        Set<String> originSet = new HashSet<>(Arrays.asList(baseUrl));
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(webView, "__webauthn_interface__", originSet, passkeyWebListener);
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Removes the WebView marker from the default user agent and appends an app token with the
        // version code.
        String defaultUserAgent = webSettings.getUserAgentString().replace("; wv", "");
        String customUserAgent = defaultUserAgent + " ElveNia-Android-App/" + MainActivity.AppVersionCode;
        webSettings.setUserAgentString(customUserAgent);
        Log.d("UserAgent", webSettings.getUserAgentString() + "");
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); // 允许混合内容
        AppDpiScaler.applyToWebView(webView);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Scripts injected into pages call AndroidInterface.onVerifyBoxStateChange, so this name
        // must stay as it is.
        webView.addJavascriptInterface(new WebAppInterface(this), "AndroidInterface");

        webView.setWebViewClient(new WebViewClient() {
            // Shared client taken from MyApplication. doIntercept uses it only while
            // MainActivity.isDohEnabled is on.
            private OkHttpClient dohClient = MyApplication.getGlobalClient();

            /**
             * 页面加载完成
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // On the first finish, the still-invisible frame is shown and faded in over 400
                // ms. onProgressChanged does the same, so whichever callback runs first reveals
                // the page.
                if (webviewframe.getVisibility() == View.INVISIBLE) {
                    runOnUiThread(() -> {
                        webviewframe.setVisibility(View.VISIBLE);
                        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(webviewframe, "alpha", 0f, 1f);
                        alphaAnimator.setDuration(400); // 动画持续时间（毫秒）
                        alphaAnimator.start();
                    });
                }
                // 隐藏加载动画
                loadingAnimationController.hide(loadingOverlay);
                // Clears any running pull-to-refresh spinner. The loading overlay has already been
                // hidden and isFirstStart is set next.
                swipe_refresh_layout.setRefreshing(false);
                isFirstStart = false;
                // 停止 URL 检测动画
                stopScanLineAnimation();
                // 检测人机验证
                String script = "(function() {\n" +
                        "    let verifyBoxExists = !!(document.querySelector('.verifyBox') || document.querySelector('.toriiVerifyBox'));\n" +
                        "    AndroidInterface.onVerifyBoxStateChange(verifyBoxExists);\n" +
                        "})();";
                // Runs after every page load, so isVerifying follows whether a verify box is
                // present on the current page.
                view.evaluateJavascript(script, null);
                updateBackCallbackEnabled();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                // Any request whose URL contains mobile_app.css is answered from memory with the
                // generated stylesheet. No network request is made for it.
                if (request.getUrl().toString().contains("mobile_app.css")) {
                    return new WebResourceResponse("text/css", "UTF-8", new ByteArrayInputStream(cssToInject.getBytes()));
                }
                // Only GET requests over http or https are fetched again through the shared
                // client. All other requests use the WebView's own network stack.
                if (MainActivity.isDohEnabled) {
                    String scheme = request.getUrl().getScheme();
                    // WebResourceRequest carries no body, so only GET can be fetched again here
                    if ((scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) && "GET".equalsIgnoreCase(request.getMethod())) {
                        return doIntercept(request);
                    }
                    return super.shouldInterceptRequest(webView, request);
                }

                return super.shouldInterceptRequest(webView, request);
            }

            // Copies the WebView request headers, runs the call synchronously on the intercept
            // thread and wraps status, reason, headers and body stream, and the WebView reads and
            // closes that stream. An empty reason phrase is replaced with "OK", because
            // WebResourceResponse rejects empty ones. On any exception it returns null and the
            // WebView loads the resource itself.
            private WebResourceResponse doIntercept(WebResourceRequest req) {
                Response response = null;
                try {
                    Uri url = req.getUrl();
                    Log.d("onDohEnabled", "url=" + url);

                    // 把 WebView 携带的原始头串起来
                    Request.Builder b = new Request.Builder().url(url.toString());
                    for (Map.Entry<String, String> e : req.getRequestHeaders().entrySet()) {
                        b.addHeader(e.getKey(), e.getValue());
                    }

                    // 发起网络请求并返回结果
                    Request request = b.build();
                    response = dohClient.newCall(request).execute();
                    // A missing Content-Type header counts as text/plain.
                    String rawCt = response.header("Content-Type", "text/plain");
                    String mime    = parseMimeType(rawCt);
                    String encoding= parseCharset(rawCt);
                    int code       = response.code();
                    String msg     = response.message().isEmpty() ? "OK" : response.message();
                    Map<String, String> headers = convertHeaders(response.headers().toMultimap());
                    InputStream body = response.body().byteStream();

                    return new WebResourceResponse(mime, encoding, code, msg, headers, body);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (response != null) response.close();
                }
                return null;
            }

            /**
             * 单独解析 MIME 类型
             */
            private String parseMimeType(String contentType) {
                // "text/html; charset=gbk" gives "text/html". A value without ';' is returned as
                // it is.
                if (contentType == null) return "text/plain";
                int idx = contentType.indexOf(';');
                return idx >= 0
                        ? contentType.substring(0, idx).trim()
                        : contentType;
            }

            /**
             * 单独解析 charset（如果没有则退回 UTF-8）
             */
            private String parseCharset(String contentType) {
                // Matches the charset key in any case, so "text/html; Charset=UTF-8" gives
                // "utf-8". A missing charset falls back to UTF-8.
                if (contentType == null) return "UTF-8";
                String[] parts = contentType.split(";");
                for (String p : parts) {
                    p = p.trim().toLowerCase();
                    if (p.startsWith("charset=")) {
                        return p.substring("charset=".length()).trim();
                    }
                }
                return "UTF-8";
            }

            /**
             * 把 headers 的多值 Map<String,List<String>> 转成单值 Map<String,String>
             */
            private Map<String, String> convertHeaders(Map<String, List<String>> multimap) {
                // Values repeated under one name are joined with ", ", so two Set-Cookie values
                // become "a=1, b=2". Null keys are skipped.
                Map<String, String> headers = new HashMap<>();
                for (Map.Entry<String, List<String>> e : multimap.entrySet()) {
                    String key = e.getKey();
                    if (key == null) continue;
                    StringBuilder sb = new StringBuilder();
                    for (String v : e.getValue()) {
                        if (sb.length() > 0) sb.append(", ");
                        sb.append(v);
                    }
                    headers.put(key, sb.toString());
                }
                return headers;
            }

            // Opens the named file in private storage and returns it as a font response. A missing
            // file throws FileNotFoundException and the method returns null.
            private WebResourceResponse getFontWebResourceResponse(String localFontFile) {
                try {
                    File fontFile = new File(WebViewActivity.this.getFilesDir(), localFontFile);
                    FileInputStream fis = new FileInputStream(fontFile);
                    return new WebResourceResponse("font/ttf", "UTF-8", fis);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // While verification is pending every link is swallowed, and the super result is
                // ignored.
                if (isVerifying){
                    super.shouldOverrideUrlLoading(view, request);
                    return true;
                }
                String url = request.getUrl().toString();
                // Always returns true, so the WebView never follows a link itself. Pages load only
                // through the loadUrl calls made here and in loadUrlWithCheck, and those calls do
                // not come back through this method.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    // 在当前 WebView 中加载
                    if (initialUrl.endsWith("/login/") || initialUrl.endsWith("account/connected-accounts/")) {
                        if (url.contains("ptlogin2.qq.com") || url.contains("/connected-accounts/qq/")) {
                            MiuiToastKt.showExtToast("暂不支持手机页面的QQ登录", 5000L);
                            // The desktop user agent stays set on this WebView for every later
                            // load in this window.
                            webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36 Edg/131.0.0.0");

                        }
                        loadUrlWithCheck(url);
                    } else if ("www.elvenia.cn".equals(request.getUrl().getHost())) {
                        // 检查网址是否在窗口栈中
                        loadUrlWithCheck(url);
                    } else if (url.startsWith("https://developer.elvenia.cn")){
                        // Links to the developer subdomain open in an external app. Other hosts
                        // open in ThirdPartWebViewActivity.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(WebViewActivity.this, ThirdPartWebViewActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                } else {
                    // 尝试打开其他外部应用
                    try {
                        // Non-http schemes are handed to whatever app can view them, and a toast
                        // is shown when none can.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        MiuiToastKt.showExtToast("无法打开此链接", 5000L);
                    }
                }
                return true;
            }

            /**
             * 页面开始加载
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // On every page start the passkey listener is notified first. Then a script
                // replaces navigator.credentials.get and create: for publicKey requests it encodes
                // the challenge and user id as base64url, posts a JSON type and request through
                // __webauthn_interface__, and resolves or rejects once the reply array of status,
                // payload and type comes back decoded.
                super.onPageStarted(view, url, favicon);
                passkeyWebListener.onPageStarted();
                String script = "var __webauthn_interface__;var __webauthn_hooks__;(function(__webauthn_hooks__){__webauthn_interface__.addEventListener('message',onReply);var pendingResolveGet=null;var pendingResolveCreate=null;var pendingRejectGet=null;var pendingRejectCreate=null;function create(request){if(!(\"publicKey\"in request)){return __webauthn_hooks__.originalCreateFunction(request)}var ret=new Promise(function(resolve,reject){pendingResolveCreate=resolve;pendingRejectCreate=reject});var temppk=request.publicKey;if(temppk.hasOwnProperty('challenge')){var str=CM_base64url_encode(temppk.challenge);temppk.challenge=str}if(temppk.hasOwnProperty('user')&&temppk.user.hasOwnProperty('id')){var encodedString=CM_base64url_encode(temppk.user.id);temppk.user.id=encodedString}var jsonObj={\"type\":\"create\",\"request\":temppk};var json=JSON.stringify(jsonObj);__webauthn_interface__.postMessage(json);return ret}__webauthn_hooks__.create=create;function get(request){if(!(\"publicKey\"in request)){return __webauthn_hooks__.originalGetFunction(request)}var ret=new Promise(function(resolve,reject){pendingResolveGet=resolve;pendingRejectGet=reject});var temppk=request.publicKey;if(temppk.hasOwnProperty('challenge')){var str=CM_base64url_encode(temppk.challenge);temppk.challenge=str}var jsonObj={\"type\":\"get\",\"request\":temppk};var json=JSON.stringify(jsonObj);__webauthn_interface__.postMessage(json);return ret}__webauthn_hooks__.get=get;function onReply(msg){var reply=JSON.parse(msg.data);var type=reply[2];if(type===\"get\"){onReplyGet(reply)}else if(type===\"create\"){onReplyCreate(reply)}else{console.log(\"Incorrect response format for reply\")}}function onReplyGet(reply){if(pendingResolveGet===null||pendingRejectGet===null){console.log(\"Reply failure: Resolve: \"+pendingResolveCreate+\" and reject: \"+pendingRejectCreate);return}if(reply[0]!='success'){var reject=pendingRejectGet;pendingResolveGet=null;pendingRejectGet=null;reject(new DOMException(reply[1],\"NotAllowedError\"));return}var cred=credentialManagerDecode(reply[1]);var resolve=pendingResolveGet;pendingResolveGet=null;pendingRejectGet=null;resolve(cred)}__webauthn_hooks__.onReplyGet=onReplyGet;function CM_base64url_decode(value){var m=value.length%4;return Uint8Array.from(atob(value.replace(/-/g,'+').replace(/_/g,'/').padEnd(value.length+(m===0?0:4-m),'=')),function(c){return c.charCodeAt(0)}).buffer}__webauthn_hooks__.CM_base64url_decode=CM_base64url_decode;function CM_base64url_encode(buffer){return btoa(Array.from(new Uint8Array(buffer),function(b){return String.fromCharCode(b)}).join('')).replace(/\\+/g,'-').replace(/\\//g,'_').replace(/=+$/,'')}__webauthn_hooks__.CM_base64url_encode=CM_base64url_encode;function onReplyCreate(reply){if(pendingResolveCreate===null||pendingRejectCreate===null){console.log(\"Reply failure: Resolve: \"+pendingResolveCreate+\" and reject: \"+pendingRejectCreate);return}if(reply[0]!='success'){var reject=pendingRejectCreate;pendingResolveCreate=null;pendingRejectCreate=null;reject(new DOMException(reply[1],\"NotAllowedError\"));return}var cred=credentialManagerDecode(reply[1]);var resolve=pendingResolveCreate;pendingResolveCreate=null;pendingRejectCreate=null;resolve(cred)}__webauthn_hooks__.onReplyCreate=onReplyCreate;function credentialManagerDecode(decoded_reply){decoded_reply.rawId=CM_base64url_decode(decoded_reply.rawId);decoded_reply.response.clientDataJSON=CM_base64url_decode(decoded_reply.response.clientDataJSON);if(decoded_reply.response.hasOwnProperty('attestationObject')){decoded_reply.response.attestationObject=CM_base64url_decode(decoded_reply.response.attestationObject)}if(decoded_reply.response.hasOwnProperty('authenticatorData')){decoded_reply.response.authenticatorData=CM_base64url_decode(decoded_reply.response.authenticatorData)}if(decoded_reply.response.hasOwnProperty('signature')){decoded_reply.response.signature=CM_base64url_decode(decoded_reply.response.signature)}if(decoded_reply.response.hasOwnProperty('userHandle')){decoded_reply.response.userHandle=CM_base64url_decode(decoded_reply.response.userHandle)}decoded_reply.getClientExtensionResults=function getClientExtensionResults(){return{}};return decoded_reply}})(__webauthn_hooks__||(__webauthn_hooks__={}));__webauthn_hooks__.originalGetFunction=navigator.credentials.get;__webauthn_hooks__.originalCreateFunction=navigator.credentials.create;navigator.credentials.get=__webauthn_hooks__.get;navigator.credentials.create=__webauthn_hooks__.create;window.PublicKeyCredential=(function(){});window.PublicKeyCredential.isUserVerifyingPlatformAuthenticatorAvailable=function(){return Promise.resolve(false)};";
                view.evaluateJavascript(script, null);
                updateBackCallbackEnabled();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // SSL errors on the site's own domain are passed to MainActivity's dialog, which
                // decides whether to proceed. Errors for any other host cancel the load.
                if (error.getUrl().contains("elvenia.cn")) {
                    // 如果是 elvenia 的域名，使用自定义的 SSL 错误处理
                    MainActivity.showSslAlertDialog(WebViewActivity.this, handler, error);
                } else {
                    // 其他的 SSL 错误取消加载
                    Log.i("ssl", "onReceivedSslErrorCanceled: " + error.getUrl());
                    handler.cancel();
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // useHttpAuthUsernamePassword returns false after the server has rejected the
                // previous attempt. Saved non-empty credentials are reused only when it returns
                // true, and otherwise the dialog asks.
                if (!isAuthDialogShowing) {
                    isAuthDialogShowing = true;
                    // 检查是否已经输入了用户名和密码，且服务器未拒绝过它们
                    if (handler.useHttpAuthUsernamePassword() && !username.isEmpty() && !password.isEmpty()) {
                        // 如果已经输入了用户名和密码，则直接继续认证
                        handler.proceed(username, password);
                        isAuthDialogShowing = false;
                    } else {
                        // 如果还未输入用户名和密码，则显示对话框
                        showAuthDialog(handler);
                    }
                } else {
                    // A challenge that arrives while the dialog is open is retried on the main
                    // looper every second until the flag clears.
                    new Handler().postDelayed(() -> onReceivedHttpAuthRequest(view, handler, host, realm), 1000);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors from subresources overwrite this value too, so the offline page shows the
                // most recent error.
                errString = (String) error.getDescription();
            }
        });

        // The colour is set and then made fully transparent, so pageframe's background shows
        // through the WebView.
        webView.setBackgroundColor(getColor(R.color.webViewBg));
        webView.getBackground().setAlpha(0);
        webView.setWebChromeClient(new CustomWebChromeClient() {
            // 支持网页文件上传
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // An earlier unanswered callback is answered with null first. The picker accepts
                // any type, and onActivityResult handles both single results and ClipData results.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                }
                uploadMessage = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                Intent chooserIntent = Intent.createChooser(intent, "File Chooser");
                startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
                return true;
            }

            /**
             * 页面加载完成后检测错误页面与空白页
             */
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // At 100% two probes run. A page containing the error-description marker is
                // replaced by ErrUrl, and a one-shot client passes errString to showError there
                // and then puts the site client back. A body whose trimmed length is "0" closes
                // the window.
                if (progress >= 100) {
                    view.evaluateJavascript("(function() { return document.body.innerHTML.includes('<!-- Error description or suggestions -->');})()",
                            value -> {
                                // 检查是否为错误页面
                                boolean isErr = Boolean.parseBoolean(value);
                                if (isErr) {
                                    //当前页面为错误页面
                                    view.loadUrl(ErrUrl);
                                    WebViewClient siteClient = WebViewCompat.getWebViewClient(view);
                                    view.setWebViewClient(new WebViewClient() {
                                        @Override
                                        public void onPageFinished(WebView view, String url) {
                                            if (url.equals(ErrUrl)) {
                                                view.evaluateJavascript("showError('" + errString + "');", null);
                                                view.setWebViewClient(siteClient);
                                            }
                                        }
                                    });
                                }
                            });
                    view.evaluateJavascript("(function() { return document.body.innerHTML.trim().length; })();", value -> {
                        // 检查是否为空白页
                        if ("0".equals(value)) {
                            Log.d("CSS_TAG", "当前页面" + initialUrl + "为空白页，结束当前Activity");
                            finish();
                        }
                    });
                    // Repeats the reveal and cleanup from onPageFinished, so the overlay and
                    // spinner clear even if that callback is late or never comes.
                    if (webviewframe.getVisibility() == View.INVISIBLE) {
                        runOnUiThread(() -> {
                            webviewframe.setVisibility(View.VISIBLE);
                            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(webviewframe, "alpha", 0f, 1f);
                            alphaAnimator.setDuration(400); // 动画持续时间（毫秒）
                            alphaAnimator.start();
                        });
                    }
                    loadingAnimationController.hide(loadingOverlay);
                    swipe_refresh_layout.setRefreshing(false);
                    isFirstStart = false;
                    stopScanLineAnimation();
                    updateBackCallbackEnabled();
                }
            }
        });

        // Only a quoted filename="..." is picked up. Other header forms leave fileName null, and
        // downloadFile then guesses a name.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            String fileName = null;
            Pattern pattern = Pattern.compile("filename=\"(.*?)\"");
            Matcher matcher = pattern.matcher(contentDisposition);
            if (matcher.find()) {
                fileName = matcher.group(1);
            }
            downloadFile(url, contentDisposition, mimetype, fileName);
            Log.d("DownloadListener", "Download URL: " + url + ", UserAgent: " + userAgent + ", ContentDisposition: " + contentDisposition + ", MimeType: " + mimetype + ", ContentLength: " + contentLength);
        });

        swipe_refresh_layout.setTouchSlop(120); // 设置触摸滑动阈值
        // 添加滑动监听器
        swipe_refresh_layout.setOnRefreshListener(() -> {
            // Posted so the reload runs after the refresh callback returns. The indicator offset
            // set below adds 120 to the raw status bar pixel height before dpToPx.
            new Handler().post(webView::reload);
        });

        // 设置刷新指示器位置
        swipe_refresh_layout.setProgressViewOffset(false, 0, (int) dpToPx(statusBarHeightOrigin + 120));
    }

    /**
     * For example, 1440 pixels at density 3.5 is about 411dp, which returns false.
     */
    private boolean isDeviceWidthOver720dp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float widthPx = dm.widthPixels;
        float density = dm.density;
        float widthDp = widthPx / density;
        return widthDp > 720;
    }

    /**
     * The inverse of pxToDp: 10 at density 3 becomes 30.
     */
    public float dpToPx(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return dpValue * scale;
    }

    /**
     * Pull-to-refresh is turned off while a page overlay is open, so drags inside the overlay do
     * not reload the page.
     */
    private void setOverlayStatus(boolean isActive) {
        if (isOverlayContainerActive != isActive) {
            isOverlayContainerActive = isActive;
            swipe_refresh_layout.setEnabled(!isActive);
        }
    }

    /**
     * Stores the count the page reports under unread_conversations_count in AppPrefs.
     */
    private void setUnreadConversationsCount(int count) {
        // 更新未读 conversations 数量
        Log.d("setUnreadConversationsCount", "setUnreadConversationsCount: " + count);
        SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("unread_conversations_count", count);
        editor.apply();
    }

    /**
     * Both the stored and the new text are JSON maps from notice id to an object with text and
     * url. A notice that is new or whose text changed triggers a notification, ids in
     * MainActivity.exclusionList are skipped, and the new text is then stored. For example, stored
     * {"5":{"text":"A"}} with new {"5":{"text":"B"},"6":{...}} notifies for 5 and 6.
     */
    public void saveNoticeText(String noticeText) {
        SharedPreferences sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String previousNoticeText = sharedPreferences.getString("notice_content", "{}");
        Gson gson = new Gson();
        Map<String, Map<String, String>> previousNoticeMap = new HashMap<>();
        Map<String, Map<String, String>> currentNoticeMap = new HashMap<>();
        try {
            previousNoticeMap = gson.fromJson(previousNoticeText, new TypeToken<Map<String, Map<String, String>>>() {
            }.getType());
            currentNoticeMap = gson.fromJson(noticeText, new TypeToken<Map<String, Map<String, String>>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            Log.e("saveNoticeText", "JSON parsing error: " + e.getMessage());
        }

        // 遍历当前公告数据并找出变化的公告
        for (Map.Entry<String, Map<String, String>> entry : currentNoticeMap.entrySet()) {
            String noticeId = entry.getKey();
            String currentText = entry.getValue().get("text");
            String currentUrl = entry.getValue().get("url");
            // 跳过exclusionList中的noticeId
            if (MainActivity.exclusionList.contains(noticeId)) {
                continue;
            }

            // 检查前一次的公告文本是否存在且不同
            if (!previousNoticeMap.containsKey(noticeId) || !previousNoticeMap.get(noticeId).get("text").equals(currentText)) {
                // 发送通知
                sendNotification(noticeId, currentText, currentUrl);
            }
        }

        // 保存新的公告数据
        editor.putString("notice_content", noticeText);
        editor.apply();
    }

    /**
     * Creating a channel that already exists changes nothing. The notice id is parsed as an int
     * and used as both the notification id and the PendingIntent request code, so each notice
     * updates its own notification in place. Ids therefore must be numeric strings.
     */
    private void sendNotification(String noticeId, String noticeText, String currentUrl) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // 创建NotificationChannel
        String channelId = "notices_channel";
        String channelName = "论坛公告";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        notificationManager.createNotificationChannel(channel);

        // 创建通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.alerts)
                .setContentTitle("论坛新公告")
                .setContentText(noticeText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(noticeText))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        // 创建点击通知后跳转的Intent
        Intent intent;
        // 如果有URL，直接跳转到指定页面
        if (currentUrl != null && !currentUrl.isEmpty()) {
            // Notices with a URL open that page in a new window. Notices without one open
            // MainActivity with the notice id.
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", currentUrl);
        } else {
            // 否则跳转到MainActivity
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("noticeId", noticeId);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(noticeId), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);

        // 发送通知
        notificationManager.notify(Integer.parseInt(noticeId), builder.build());
    }

    /**
     * Returning true from onJsAlert tells the WebView the app shows the alert. The page stays
     * paused until showCustomAlertDialog confirms the result.
     */
    private class CustomWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            showCustomAlertDialog("提示", message, result);
            return true;
        }
    }

}
