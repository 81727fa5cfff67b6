package com.elvenia.mobileapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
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
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.elvenia.mobileapp.download.DownloadNameResolver;
import com.elvenia.mobileapp.download.ResumableDownloadManager;
import com.elvenia.mobileapp.ui.LoadingAnimationController;
import com.elvenia.mobileapp.ui.SystemBarUtils;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThirdPartWebViewActivity extends DpiAwareComponentActivity {
    /**
     * Keys are lowercase hosts; values are the custom schemes their "/open" links are rewritten
     * to.
     */
    private static final Map<String, String> OPEN_PROXY_HOST_TO_SCHEME = new HashMap<>();
    static {
        OPEN_PROXY_HOST_TO_SCHEME.put("astrobox.online", "astrobox");
    }
    private WebView mWebView;
    private String ErrUrl = "file:///android_asset/offline.html";
    private String errString;
    /**
     * Holds at most one pending file-chooser callback. It is null when none is pending.
     */
    private ValueCallback<Uri[]> uploadMessage;
    private final static int FILECHOOSER_RESULTCODE = 1;
    private TextView bigTitle;
    private EditText urlEditText;
    private View linkProgressView;
    private TextView backwardButton;
    private TextView forwardButton;
    private TextView reloadButton;


    private FrameLayout pageframe;
    private FrameLayout webviewframe;
    private String initialUrl; // 存储初始URL
    private int DialogBg = Color.WHITE;
    private FrameLayout loadingOverlay;
    private final LoadingAnimationController loadingAnimationController = new LoadingAnimationController();
    private View scanLine;
    private AnimatorSet currentScanLineAnimator;
    private OnBackPressedCallback backPressedCallback;
    private View predictiveBackTarget;
    private boolean isScanLineAnimationVisible = false;
    private float AlartRadius = 60f;


    private boolean isFirstStart = true;
    private ConnectivityManager.NetworkCallback networkCallback;
    private boolean blankPageCheckDone = false;
    private boolean isNightMode = false;

    private int statusBarHeight;
    private int navigationBarHeight;
    /**
     * Set by the first insets pass, after padding is applied and initialUrl is loaded.
     */
    private boolean isNavigationBarHeightGot = false;

    private int statusBarHeightOrigin;
    private int navigationBarHeightOrigin;
    /**
     * Ranges 0..100 and only rises during a load. It returns to 0 once the completion fade ends.
     */
    private int currentLinkProgress = 0;
    private boolean linkProgressFadingOut = false;


    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "SourceLockedOrientationActivity"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_third_part);
        LoadingAnimationController.registerActivity(this);
        AlartRadius = MainActivity.dpToPx(this, 18f);
    
        // initialUrl has to be read before initWebView, which calls contains() on it to choose the
        // user agent.
        initialUrl = getIntent().getStringExtra("url");
        Log.d("WebView2ActivityUrl", "onCreate: " + initialUrl);
        // This runs before any view or WebView is set up. When it returns true, onCreate returns
        // with mWebView, networkCallback and predictiveBackTarget still null, so every step in
        // onDestroy has to tolerate those nulls. registerActivity has already run, so the matching
        // unregisterActivity still applies.
        if (tryDirectAppLaunchForOpenProxy(initialUrl)) {
            finish();
            return;
        }
        pageframe = findViewById(R.id.activity_main_bg);
        pageframe.setBackgroundColor(getColor(R.color.webViewBg));
        
        LinearLayout navBar = findViewById(R.id.navigation_bar);
        webviewframe = findViewById(R.id.webviewframe);

        mWebView = findViewById(R.id.activity_main_webview);
        bigTitle = findViewById(R.id.title);
        initWebView(mWebView,0);
        
        Configuration configuration = getApplicationContext().getResources().getConfiguration();
        loadingOverlay = findViewById(R.id.loading_overlay);
        scanLine = findViewById(R.id.scan_line);
        
        ImageView loadingIcon = findViewById(R.id.loading_icon);
        ImageView loadingIconBg = findViewById(R.id.loading_icon_bg);
        ImageView backButton = findViewById(R.id.backButton);
        
        backButton.setOnClickListener(v -> finish());
        TextView menuButton = findViewById(R.id.menuButton);
        // Opens the initial URL outside the app, not the page currently shown.
        menuButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(initialUrl));
            startActivity(intent);
        });
        urlEditText = findViewById(R.id.link);
        linkProgressView = findViewById(R.id.link_progress);
        backwardButton = findViewById(R.id.backward);
        forwardButton = findViewById(R.id.forward);
        reloadButton = findViewById(R.id.reloadButton);
        linkProgressView.setPivotX(0f);
        linkProgressView.setScaleX(0f); // 初始状态为0%
        linkProgressView.setAlpha(0f); // 初始透明

        final float radius = MainActivity.dpToPx(this, 12f); // 设定四个角的圆角大小
        // Content of the address bar container is clipped to the smooth rounded path with a 12dp
        // corner.
        findViewById(R.id.link_container).setClipToOutline(true);
        findViewById(R.id.link_container).setOutlineProvider(new ViewOutlineProvider() {
            @SuppressLint("NewApi")
            @Override
            public void getOutline(View view, Outline outline) {
                Path smoothPath = RoundPath.getSmoothRoundPath(new RectF(0, 0, view.getWidth(), view.getHeight()), radius);
                outline.setConvexPath(smoothPath);  // 使用设定的 Path 作为视图的轮廓
            }
        });
        urlEditText.setSingleLine(true);
        urlEditText.setHorizontallyScrolling(true);
        urlEditText.setScrollBarStyle(EditText.SCROLLBARS_INSIDE_INSET);


        // 在属性初始化后添加监听器
        backwardButton.setOnClickListener(v -> {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            }
        });

        forwardButton.setOnClickListener(v -> {
            if (mWebView.canGoForward()) {
                mWebView.goForward();
            }
        });

        reloadButton.setOnClickListener(v -> {
            String url = urlEditText.getText().toString().trim(); // 去除首尾空格
            if (!url.isEmpty()) {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    // 默认使用 HTTPS 协议
                    url = "https://" + url;
                }
                mWebView.loadUrl(url);
            } else {
                // 如果地址栏为空，刷新当前页面
                mWebView.reload();
            }
        });

        // Only night mode changes any resource. UI_MODE_NIGHT_NO keeps the layout defaults, while
        // an undefined mode sets the light resources explicitly.
        int currentNightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                // 黑暗模式
                DialogBg = 0xff1c1c1c;
                backButton.setImageResource(R.drawable.close_dark);
                loadingIconBg.setImageResource(R.drawable.loading_icon_bg_dark);
                loadingIcon.setImageResource(R.drawable.loading_icon_fg_dark);
                ErrUrl = "file:///android_asset/offline_dark.html";
                scanLine.setBackground(getDrawable(R.drawable.scan_line_gradient_dark));
                isNightMode = true;
                break;
            default:
                backButton.setImageResource(R.drawable.close);
                loadingIconBg.setImageResource(R.drawable.loading_icon_bg);
                loadingIcon.setImageResource(R.drawable.loading_icon_fg);
                scanLine.setBackground(getDrawable(R.drawable.scan_line_gradient));
                isNightMode = false;
                break;
        }


        //nav圆角
        final float headOutlineRadius = 0f;
        findViewById(R.id.header).setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is only the bottom 1px row, so any elevation shadow on the header is
                // drawn from that strip alone.
                outline.setRoundRect(0, view.getHeight()-1, view.getWidth(), view.getHeight(), headOutlineRadius);
            }
        });


        // 初始化加载动画
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        loadingIcon.startAnimation(rotateAnimation);
        loadingAnimationController.show(loadingOverlay);

        LinearLayout systemBars = findViewById(R.id.systemBarsBottom);
        LinearLayout systemBarsTop = findViewById(R.id.systemBars2);

        statusBarHeightOrigin = SystemBarUtils.getStatusBarHeight(getWindow(), this);
        statusBarHeight = (int) pxToDp(statusBarHeightOrigin);
        systemBarsTop.setPadding(0,0,0,statusBarHeightOrigin);

        // This listener is where the first page load starts, not onCreate. Loading waits for the
        // first insets pass so the frame padding is in place before anything renders.
        // isNavigationBarHeightGot makes the padding and loadUrl run once, even though insets are
        // dispatched again on later layout changes.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, windowInsets) -> {

            navigationBarHeightOrigin = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;

            if (!isNavigationBarHeightGot) {
                systemBars.setPadding(0, 0, 0, navigationBarHeightOrigin);
                navigationBarHeight = (int) pxToDp(navigationBarHeightOrigin);
                // Top padding is the status bar plus 60dp and bottom padding is the bottom system
                // bar plus 100dp. For example, at density 3 with a 72px status bar, the top
                // padding is 72 + 180 = 252px.
                webviewframe.setPadding(0,(int)(statusBarHeightOrigin + MainActivity.dpToPx(this,60)),0,(int)(navigationBarHeightOrigin + MainActivity.dpToPx(this,100)));

                mWebView.loadUrl(initialUrl);

                isNavigationBarHeightGot = true;
            }
            return windowInsets;
        });


        // 网络连接监听
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Network callbacks arrive off the main thread, hence runOnUiThread. onAvailable reloads
        // initialUrl only when an asset page such as the offline page is showing. onLost switches
        // to ErrUrl once any page has loaded. Before the first load, getUrl() is null, so neither
        // callback acts.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                runOnUiThread(() -> {
                    if (mWebView.getUrl() != null && mWebView.getUrl().startsWith("file:///android_asset")) {
                        mWebView.loadUrl(initialUrl);
                    }
                });
            }

            @Override
            public void onLost(Network network) {
                runOnUiThread(() -> {
                    if (mWebView.getUrl() != null) {
                        mWebView.loadUrl(ErrUrl);
                    }
                });
            }
        };
        connectivityManager.registerDefaultNetworkCallback(networkCallback);

        predictiveBackTarget = findViewById(android.R.id.content);
        predictiveBackTarget.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsets insets = predictiveBackTarget.getRootWindowInsets();
                if (insets != null) {
                    int keyboardHeight = insets.getInsets(WindowInsets.Type.ime()).bottom;
                    adjustWebViewHeight(keyboardHeight);
                }
            } else {
                Rect r = new Rect();
                predictiveBackTarget.getWindowVisibleDisplayFrame(r);
                int screenHeight = predictiveBackTarget.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                adjustWebViewHeight(keypadHeight);
            }
        });

        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackStarted(@NonNull BackEventCompat backEvent) {
                if (shouldAnimatePredictiveBack()) {
                    loadingAnimationController.onBackStarted(
                            predictiveBackTarget,
                            backEvent.getTouchX(),
                            backEvent.getTouchY()
                    );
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
                // If a predictive gesture is in progress, the controller finishes its animation
                // and then calls handlePredictiveBackCommit. A plain back press goes straight to
                // handleBackPress.
                if (loadingAnimationController.isPredictiveBackInProgress()) {
                    loadingAnimationController.onBackInvoked(
                            predictiveBackTarget,
                            ThirdPartWebViewActivity.this::handlePredictiveBackCommit
                    );
                    return;
                }
                handleBackPress();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
        updateBackCallbackEnabled();
        this.currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }
    @Override
    protected void onDestroy() {
        loadingAnimationController.onHostDestroy(predictiveBackTarget);
        LoadingAnimationController.unregisterActivity(this);
        // Unregistering here stops new network callbacks from posting loads onto the WebView that
        // is destroyed next.
        if (networkCallback != null) {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        }
        if (mWebView != null) {
            mWebView.destroy();
        }
        backPressedCallback = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == this.uploadMessage) {
                return;
            }
            Uri[] result = null;
            // With a cancel or no data, result stays null, which the WebView treats as no file
            // chosen. A data URI replaces any ClipData list when both are present.
            if (resultCode == RESULT_OK && intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if (clipData != null) {
                    result = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        result[i] = item.getUri();
                    }
                }
                if (dataString != null) {
                    result = new Uri[]{Uri.parse(dataString)};
                }
            }
            // The callback is delivered once and then cleared, so a later result cannot reach a
            // stale callback.
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    
    /**
     * 检测 UI mode 在亮色/暗色之间切换时自动重启 App。
     */
    private int currentNightMode;
    /**
     * Resources that depend on the theme, such as DialogBg, ErrUrl and the icons, are picked once
     * in onCreate. A switch between light and dark therefore restarts the whole process instead of
     * updating the views in place. currentNightMode is first set at the end of onCreate.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newNight = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (currentNightMode != newNight) {
            currentNightMode = newNight;
            restartApp();
        }
    }

    /**
     * Launches the app's launcher activity, finishes this task's activities, then ends the process
     * with System.exit. Any code after this call does not run.
     */
    private void restartApp() {
        Intent intent = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (intent != null) {
            startActivity(intent);
        }
        finishAffinity();
        System.exit(0);
    }

    /**
     * Divides by density: 72px at density 3 gives 24dp.
     */
    public float pxToDp(float pxValue) {
        // 获取屏幕密度
        float scale = getResources().getDisplayMetrics().density;
        // 转换公式
        return (pxValue / scale);
    }

    /**
     * Leaves the activity when there is no history, or when the current page is the initial URL
     * even if older history exists. Otherwise it goes back one entry. Going back triggers no
     * onPageStarted of its own, so the scan line is started here.
     */
    private void handleBackPress() {
        if (!mWebView.canGoBack() || Objects.equals(mWebView.getUrl(), initialUrl)) {
            finish();
            return;
        }
        mWebView.goBack();
        startScanLineAnimation();
        mWebView.post(this::updateBackCallbackEnabled);
    }

    /**
     * The check runs again at commit time because history or the URL may have changed during the
     * gesture.
     */
    private void handlePredictiveBackCommit() {
        if (canHandleInAppBack()) {
            handleBackPress();
            return;
        }
        finishWithoutAnimation();
    }

    /**
     * Uses the same test as handleBackPress, so the predictive-back preview only plays when the
     * commit will actually leave the activity.
     */
    private boolean canHandleInAppBack() {
        if (mWebView == null) {
            return false;
        }
        return mWebView.canGoBack() && !Objects.equals(mWebView.getUrl(), initialUrl);
    }

    private boolean shouldAnimatePredictiveBack() {
        return !canHandleInAppBack();
    }

    /**
     * The callback stays enabled so every back event reaches handleBackPress, which decides
     * between WebView history and finishing.
     */
    private void updateBackCallbackEnabled() {
        if (backPressedCallback != null) {
            // 始终拦截返回事件
            backPressedCallback.setEnabled(true);
        }
    }

    /**
     * The 0,0 override suppresses the window transition after finishing.
     */
    private void finishWithoutAnimation() {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * alert() in the page blocks until its JsResult is confirmed. The only button confirms it, and
     * outside taps are disabled.
     */
    private void showCustomAlertDialog(String title, String message, JsResult result) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_custom, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        Objects.requireNonNull(dialog.getWindow()).setDimAmount(0.5f);  // 设置遮罩透明度
        dialog.setCanceledOnTouchOutside(false);  // 设置遮罩禁用点击
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        FrameLayout dialogLayout = dialogView.findViewById(R.id.auth_dialog_custom_layout);
        SmoothRoundRectDrawable smoothRoundRectDrawable = new SmoothRoundRectDrawable(DialogBg, AlartRadius);
        dialogLayout.setBackground(smoothRoundRectDrawable);

        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
        TextView positiveButton = dialogView.findViewById(R.id.dialog_positive_button);
        TextView negativeButton = dialogView.findViewById(R.id.dialog_negative_button);
        LinearLayout dialogButtonDivider = dialogView.findViewById(R.id.action_divider);

        dialogTitle.setText(title);
        dialogMessage.setText(message);
        positiveButton.setText("确定");
        
        positiveButton.setOnClickListener(v -> {
            if (result != null) {
                result.confirm();
            }
            dialog.dismiss();
        });
        dialogButtonDivider.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);

        dialog.show();
    }
    /**
     * An exact host match is handed to WebViewActivity instead of loading here. This activity also
     * closes itself when its initial URL contains the given payment path.
     */
    private void loadUrlWithCheck(final String url) {
        if ("www.community.example".equals(Uri.parse(url).getHost())) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
            if (initialUrl.contains("https://api.xunhuweb.com/payments/wechat/")) {
                mWebView.destroy();
                finish();
            }
        } else {
            // The scan line shows only for navigations after the first page has finished. Clearing
            // blankPageCheckDone lets the next 100% progress run the blank-page check again.
            if (!isFirstStart) startScanLineAnimation();
            blankPageCheckDone = false;
            mWebView.loadUrl(url);
        }
    }
    /**
     * The frame is resized to screen height minus the keyboard plus the bottom system bar. For
     * example, 2400 - 900 + 48 = 1548px. With no keyboard it fills its parent again.
     */
    private void adjustWebViewHeight(int keyboardHeight) {
        ViewGroup.LayoutParams layoutParams = pageframe.getLayoutParams();
        int oldHeight = layoutParams.height;
        if (keyboardHeight > 0) {
            layoutParams.height = getResources().getDisplayMetrics().heightPixels - keyboardHeight + navigationBarHeightOrigin;
        } else {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (layoutParams.height != oldHeight) pageframe.setLayoutParams(layoutParams); // 未变化时不再请求布局，否则每次布局回调都会再次布局
    }



    /**
     * The line travels from one screen height below to one above, repeating every 1000ms until
     * stopped. With heightPixels of 2400, it moves 4800px per pass.
     */
    private void startScanLineAnimation() {
        if (isScanLineAnimationVisible) return;

        runOnUiThread(() -> {
            isScanLineAnimationVisible = true;
            scanLine.setVisibility(View.VISIBLE);
            
            float screenHeight = getResources().getDisplayMetrics().heightPixels;
            
            // 垂直平移动画（从屏幕底部到顶部）
            ObjectAnimator translateY = ObjectAnimator.ofFloat(scanLine, 
                "translationY", screenHeight, -screenHeight);
            translateY.setDuration(1000);
            translateY.setRepeatCount(ValueAnimator.INFINITE);
            translateY.setRepeatMode(ValueAnimator.RESTART);
            
            currentScanLineAnimator = new AnimatorSet();
            currentScanLineAnimator.play(translateY);
            currentScanLineAnimator.start();
        });
    }
    /**
     * The loop is cancelled first, then the line fades out over 300ms. At the end it is hidden and
     * its alpha reset to 1 so the next start is visible again.
     */
    private void stopScanLineAnimation() {
        if (!isScanLineAnimationVisible) return;

        AnimatorSet animator = currentScanLineAnimator;
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        
        // 确保在主线程操作UI
        runOnUiThread(() -> {
            isScanLineAnimationVisible = false;
            // 执行淡出动画
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(scanLine, "alpha", 1f, 0f);
            fadeOut.setDuration(300);
            fadeOut.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    scanLine.setVisibility(View.GONE);
                    scanLine.setAlpha(1f); // 重置透明度
                }
            });
            fadeOut.start();
        });
    }

    /**
     * Name order: the resolver result first, then guessFileName on the simplified header. A
     * non-null clientFileName overrides both. The name actually enqueued and shown is
     * downloadName, which is resolved again with fileName passed as the client name.
     */
    private void downloadFile(String downloadUrl, String contentDisposition, String mimeType, final String clientFileName) {
        String resolvedFileName = DownloadNameResolver.resolve(downloadUrl, contentDisposition, mimeType, clientFileName);
        if (resolvedFileName == null || resolvedFileName.isEmpty()) {
            String preprocessedContentDisposition = preprocessContentDisposition(contentDisposition);
            resolvedFileName = URLUtil.guessFileName(downloadUrl, preprocessedContentDisposition, mimeType);
        }
        final String fileName = clientFileName != null ? clientFileName : resolvedFileName;
        Log.d("downloadFile", "Downloading " + fileName + " from " + downloadUrl);

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_custom, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        Objects.requireNonNull(dialog.getWindow()).setDimAmount(0.5f);  // 设置遮罩透明度
        dialog.setCanceledOnTouchOutside(false);  // 设置遮罩禁用点击
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        FrameLayout dialogLayout = dialogView.findViewById(R.id.auth_dialog_custom_layout);
        SmoothRoundRectDrawable smoothRoundRectDrawable = new SmoothRoundRectDrawable(DialogBg, AlartRadius);
        dialogLayout.setBackground(smoothRoundRectDrawable);

        TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);
        TextView dialogMessage = dialogView.findViewById(R.id.dialog_message);
        TextView positiveButton = dialogView.findViewById(R.id.dialog_positive_button);
        TextView negativeButton = dialogView.findViewById(R.id.dialog_negative_button);
        LinearLayout dialogButtonDivider = dialogView.findViewById(R.id.action_divider);

        dialogTitle.setText("下载管理");
        String downloadName = DownloadNameResolver.resolve(
                downloadUrl,
                contentDisposition,
                mimeType,
                fileName
        );

        dialogMessage.setText("是否允许三方页面下载“" + downloadName + "”？");
        positiveButton.setText("允许");

        positiveButton.setOnClickListener(v -> {
            Map<String, String> headers = new HashMap<>();
            // The download reuses the WebView's cookies for the download URL and its user agent.
            // Referer is the initial URL, not the current page.
            String cookie = CookieManager.getInstance().getCookie(downloadUrl);
            if (cookie != null) headers.put("cookie", cookie);
            headers.put("User-Agent", mWebView.getSettings().getUserAgentString());
            if (initialUrl != null) headers.put("Referer", initialUrl);
            ResumableDownloadManager.getInstance(this).enqueue(downloadUrl, downloadName, headers);
            Intent intent = new Intent(this, DownloadManagerActivity.class);
            startActivity(intent);
            // After enqueueing, the WebView steps back one history entry when it has one.
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            }
            dialog.dismiss();
        });
        negativeButton.setText("拒绝");
        negativeButton.setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Reduces a header to "attachment; filename=..." so URLUtil.guessFileName can read it.
     * filename* wins over filename. Percent-encoding is kept as-is: `filename*=UTF-8''a%20b.pdf`
     * gives `attachment; filename=a%20b.pdf`. A null header returns null, and a header with
     * neither field is returned unchanged.
     */
    private String preprocessContentDisposition(String originalCD) {
        if (originalCD == null) {
            return null;
        }

        String fileName = null;
        String lowerOriginalCD = originalCD.toLowerCase();

        // 尝试处理 filename*= (RFC 5987)
        int filenameStarIndex = lowerOriginalCD.indexOf("filename*=");
        if (filenameStarIndex != -1) {
            int eqIndex = originalCD.indexOf('=', filenameStarIndex);
            if (eqIndex != -1) {
                int valueStart = eqIndex + 1;
                // 寻找值的结束位置：分号或原始字符串的末尾
                int semicolonAfterValueIndex = originalCD.indexOf(";", valueStart);
                String filenameValue;
                if (semicolonAfterValueIndex == -1) {
                    filenameValue = originalCD.substring(valueStart).trim();
                } else {
                    filenameValue = originalCD.substring(valueStart, semicolonAfterValueIndex).trim();
                }

                // 移除可能的引号
                if (filenameValue.startsWith("\"") && filenameValue.endsWith("\"") && filenameValue.length() > 1) {
                    filenameValue = filenameValue.substring(1, filenameValue.length() - 1);
                }

                int charsetDelimiterIndex = filenameValue.indexOf("''");
                if (charsetDelimiterIndex != -1) {
                    // 提取编码后的文件名部分
                    fileName = filenameValue.substring(charsetDelimiterIndex + 2);
                } else {
                    // 如果没有 '' 分隔符，回退到查找最后一个单引号
                    int lastSingleQuoteIndex = filenameValue.lastIndexOf('\'');
                    // Without '' the text after the last single quote is used: "utf-8'x.pdf" gives
                    // "x.pdf". A quote in last position falls back to the whole value.
                    if (lastSingleQuoteIndex != -1 && lastSingleQuoteIndex < filenameValue.length() -1) {
                        fileName = filenameValue.substring(lastSingleQuoteIndex + 1);
                    } else {
                        fileName = filenameValue; // 假设整个值就是文件名
                    }
                }
                // 返回处理后的简单字段
                return "attachment; filename=" + fileName;
            }
        }

        // 如果 filename* 未处理或未找到，则尝试处理 filename=
        int filenameIndex = lowerOriginalCD.indexOf("filename=");
        if (filenameIndex != -1) {
            int eqIndex = originalCD.indexOf('=', filenameIndex);
            if (eqIndex != -1) {
                int valueStart = eqIndex + 1;
                int semicolonAfterValueIndex = originalCD.indexOf(";", valueStart);
                String filenameValue;
                if (semicolonAfterValueIndex == -1) {
                    filenameValue = originalCD.substring(valueStart).trim();
                } else {
                    filenameValue = originalCD.substring(valueStart, semicolonAfterValueIndex).trim();
                }

                // 移除可能的引号
                if (filenameValue.startsWith("\"") && filenameValue.endsWith("\"") && filenameValue.length() > 1) {
                    fileName = filenameValue.substring(1, filenameValue.length() - 1);
                } else {
                    fileName = filenameValue;
                }
                // 返回简单字段
                return "attachment; filename=" + fileName;
            }
        }

        // 如果 originalCD 本身就不包含 filename 相关的字段，或者以上都未提取到文件名，
        // 则返回原始的 Content-Disposition。
        return originalCD;
    }


    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView(WebView webView, int num) {
        CredentialManagerHandler credentialManagerHandler = new CredentialManagerHandler(ThirdPartWebViewActivity.this);
        PasskeyWebListener passkeyWebListener = new PasskeyWebListener(ThirdPartWebViewActivity.this, credentialManagerHandler);
        Set<String> allowedOrigins = new HashSet<>(Arrays.asList("*"));
        // The listener name must match the __webauthn_interface__ object that the injected script
        // posts to. When the feature is unsupported, no listener is added.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(webView, "__webauthn_interface__", allowedOrigins, passkeyWebListener);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Hosts matching either substring get a desktop user agent with wide viewport and zoom.
        // All other hosts keep the system user agent with "; wv" removed and the app tag appended.
        if (initialUrl.contains("www.lanzou") || initialUrl.contains("lfkr.lanzou")) {
            MiuiToastKt.showExtToast("检测到蓝奏云，已自动开启PC界面", 5000);
            // 设置PC版 User-Agent
            webSettings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36 Edg/131.0.0.0");
            // 开启桌面布局支持
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            // 支持缩放
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
            // 支持指针事件
            webView.requestFocusFromTouch();
        } else {
            String userAgent = webSettings.getUserAgentString().replace("; wv", "");
            webSettings.setUserAgentString(userAgent + " ElveNia-Android-App/" + MainActivity.AppVersionCode);
        }

        webSettings.setForceDark(WebSettings.FORCE_DARK_OFF);
        Log.d("UserAgent", webSettings.getUserAgentString());
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        AppDpiScaler.applyToWebView(webView);
        // Pages call this as AndroidInterface.openSettings.
        webView.addJavascriptInterface(new WebAppInterface(this), "AndroidInterface");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The 400ms fade-in applies only while the frame is still INVISIBLE, which is only
                // the case before the first reveal.
                if (webviewframe.getVisibility() == View.INVISIBLE) {
                    runOnUiThread(() -> {
                        webviewframe.setVisibility(View.VISIBLE);
                        ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(webviewframe, "alpha", 0f, 1f);
                        fadeInAnimator.setDuration(400);
                        fadeInAnimator.start();
                    });
                }
                loadingAnimationController.hide(loadingOverlay);
                isFirstStart = false;
                stopScanLineAnimation();
                completeLinkProgress();
                runOnUiThread(() -> urlEditText.setText(url));
                updateNavigationButtons();
                updateBackCallbackEnabled();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String targetUrl = request.getUrl().toString();
                Log.d("ThirdPartWebView", "shouldOverrideUrlLoading: " + targetUrl
                        + " redirect=" + request.isRedirect()
                        + " gesture=" + request.hasGesture()
                        + " mainFrame=" + request.isForMainFrame());

                // Every http(s) navigation, redirects included, is cancelled here and reissued
                // through loadUrlWithCheck, so each one becomes a fresh loadUrl.
                if (targetUrl.startsWith("http://") || targetUrl.startsWith("https://")) {
                    loadUrlWithCheck(targetUrl);
                    return true;
                }

                return handleExternalScheme(view, targetUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The listener is told about the new page before the hooks are injected. The
                // injected script replaces navigator.credentials.get and
                // navigator.credentials.create. Requests that carry publicKey are
                // base64url-encoded and posted to __webauthn_interface__; all other requests go to
                // the saved originals. Replies are arrays of [status, payload, type]. Only one get
                // and one create can be pending at a time, and a second call replaces the first
                // one's resolver. isUserVerifyingPlatformAuthenticatorAvailable always resolves
                // false. When decoding, base64url input is padded to a multiple of 4: a length of
                // 6 gives m = 2, which adds "==".
                passkeyWebListener.onPageStarted();
                // 注入 WebAuthn 钩子脚本
                view.evaluateJavascript("var __webauthn_interface__;var __webauthn_hooks__;(function(__webauthn_hooks__){__webauthn_interface__.addEventListener('message',onReply);var pendingResolveGet=null;var pendingResolveCreate=null;var pendingRejectGet=null;var pendingRejectCreate=null;function create(request){if(!(\"publicKey\"in request)){return __webauthn_hooks__.originalCreateFunction(request)}var ret=new Promise(function(resolve,reject){pendingResolveCreate=resolve;pendingRejectCreate=reject});var temppk=request.publicKey;if(temppk.hasOwnProperty('challenge')){var str=CM_base64url_encode(temppk.challenge);temppk.challenge=str}if(temppk.hasOwnProperty('user')&&temppk.user.hasOwnProperty('id')){var encodedString=CM_base64url_encode(temppk.user.id);temppk.user.id=encodedString}var jsonObj={\"type\":\"create\",\"request\":temppk};var json=JSON.stringify(jsonObj);__webauthn_interface__.postMessage(json);return ret}__webauthn_hooks__.create=create;function get(request){if(!(\"publicKey\"in request)){return __webauthn_hooks__.originalGetFunction(request)}var ret=new Promise(function(resolve,reject){pendingResolveGet=resolve;pendingRejectGet=reject});var temppk=request.publicKey;if(temppk.hasOwnProperty('challenge')){var str=CM_base64url_encode(temppk.challenge);temppk.challenge=str}var jsonObj={\"type\":\"get\",\"request\":temppk};var json=JSON.stringify(jsonObj);__webauthn_interface__.postMessage(json);return ret}__webauthn_hooks__.get=get;function onReply(msg){var reply=JSON.parse(msg.data);var type=reply[2];if(type===\"get\"){onReplyGet(reply)}else if(type===\"create\"){onReplyCreate(reply)}else{console.log(\"Incorrect response format for reply\")}}function onReplyGet(reply){if(pendingResolveGet===null||pendingRejectGet===null){console.log(\"Reply failure: Resolve: \"+pendingResolveCreate+\" and reject: \"+pendingRejectCreate);return}if(reply[0]!='success'){var reject=pendingRejectGet;pendingResolveGet=null;pendingRejectGet=null;reject(new DOMException(reply[1],\"NotAllowedError\"));return}var cred=credentialManagerDecode(reply[1]);var resolve=pendingResolveGet;pendingResolveGet=null;pendingRejectGet=null;resolve(cred)}__webauthn_hooks__.onReplyGet=onReplyGet;function CM_base64url_decode(value){var m=value.length%4;return Uint8Array.from(atob(value.replace(/-/g,'+').replace(/_/g,'/').padEnd(value.length+(m===0?0:4-m),'=')),function(c){return c.charCodeAt(0)}).buffer}__webauthn_hooks__.CM_base64url_decode=CM_base64url_decode;function CM_base64url_encode(buffer){return btoa(Array.from(new Uint8Array(buffer),function(b){return String.fromCharCode(b)}).join('')).replace(/\\+/g,'-').replace(/\\//g,'_').replace(/=+$/,'')}__webauthn_hooks__.CM_base64url_encode=CM_base64url_encode;function onReplyCreate(reply){if(pendingResolveCreate===null||pendingRejectCreate===null){console.log(\"Reply failure: Resolve: \"+pendingResolveCreate+\" and reject: \"+pendingRejectCreate);return}if(reply[0]!='success'){var reject=pendingRejectCreate;pendingResolveCreate=null;pendingRejectCreate=null;reject(new DOMException(reply[1],\"NotAllowedError\"));return}var cred=credentialManagerDecode(reply[1]);var resolve=pendingResolveCreate;pendingResolveCreate=null;pendingRejectCreate=null;resolve(cred)}__webauthn_hooks__.onReplyCreate=onReplyCreate;function credentialManagerDecode(decoded_reply){decoded_reply.rawId=CM_base64url_decode(decoded_reply.rawId);decoded_reply.response.clientDataJSON=CM_base64url_decode(decoded_reply.response.clientDataJSON);if(decoded_reply.response.hasOwnProperty('attestationObject')){decoded_reply.response.attestationObject=CM_base64url_decode(decoded_reply.response.attestationObject)}if(decoded_reply.response.hasOwnProperty('authenticatorData')){decoded_reply.response.authenticatorData=CM_base64url_decode(decoded_reply.response.authenticatorData)}if(decoded_reply.response.hasOwnProperty('signature')){decoded_reply.response.signature=CM_base64url_decode(decoded_reply.response.signature)}if(decoded_reply.response.hasOwnProperty('userHandle')){decoded_reply.response.userHandle=CM_base64url_decode(decoded_reply.response.userHandle)}decoded_reply.getClientExtensionResults=function getClientExtensionResults(){return{}};return decoded_reply}})(__webauthn_hooks__||(__webauthn_hooks__={}));__webauthn_hooks__.originalGetFunction=navigator.credentials.get;__webauthn_hooks__.originalCreateFunction=navigator.credentials.create;navigator.credentials.get=__webauthn_hooks__.get;navigator.credentials.create=__webauthn_hooks__.create;window.PublicKeyCredential=(function(){});window.PublicKeyCredential.isUserVerifyingPlatformAuthenticatorAvailable=function(){return Promise.resolve(false)};", null);
                startLinkProgress();
                runOnUiThread(() -> urlEditText.setText(url));
                updateNavigationButtons();
                updateBackCallbackEnabled();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                errString = (String) error.getDescription();
            }

            @SuppressLint("WebViewClientOnReceivedSslError")
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            }
        });

        webView.setWebChromeClient(new CustomWebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                bigTitle.setText(title);
                Log.i("title", "onReceivedTitle: " + title);
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // Each file-chooser callback must be answered exactly once. A pending callback is
                // completed with null before it is replaced.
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

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                updateLinkProgress(newProgress);
                if (newProgress >= 100) {
                    if (!blankPageCheckDone) {
                        blankPageCheckDone = true;
                        // Runs once per load, 600ms after the first 100% report. A zero-length
                        // body is only logged. The activity state is checked again because the
                        // delay can outlast the activity.
                        view.postDelayed(() -> {
                            if (isFinishing() || isDestroyed()) {
                                return;
                            }
                            view.evaluateJavascript(
                                    "(function(){try{return (document.body && document.body.innerHTML) ? document.body.innerHTML.trim().length : 0;}catch(e){return 0;}})();",
                                    value -> {
                                        int contentLen = parseContentLengthSafe(value);
                                        if (contentLen == 0) {
                                            // 空白页仅记录日志，不提示
                                            Log.d("CSS_TAG", "当前页面" + initialUrl + "为空白页（已忽略 toast，避免 SPA hydrate 误报）");
                                        }
                                    });
                        }, 600);
                    }
                    // onProgressChanged at 100 and onPageFinished both reveal the page and stop
                    // the loading UI. Whichever arrives first does the work, and the visibility
                    // check keeps the fade-in from running twice.
                    if (webviewframe.getVisibility() == View.INVISIBLE) {
                        runOnUiThread(() -> {
                            webviewframe.setVisibility(View.VISIBLE);
                            ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(webviewframe, "alpha", 0f, 1f);
                            fadeInAnimator.setDuration(400);
                            fadeInAnimator.start();
                        });
                    }
                    loadingAnimationController.hide(loadingOverlay);
                    isFirstStart = false;
                    stopScanLineAnimation();
                    completeLinkProgress();
                    updateBackCallbackEnabled();
                }
            }
        });
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // Only a double-quoted filename= is captured. An unquoted value or filename* leaves
            // fileName null for downloadFile to resolve.
            Pattern p = Pattern.compile("filename=\"(.*?)\"");
            Matcher m = p.matcher(contentDisposition);
            String fileName = null;
            if (m.find()) {
                fileName = m.group(1);
            }
            downloadFile(url, contentDisposition, mimeType, fileName);
            Log.d("DownloadListener", "Download URL: " + url + ", UserAgent: " + userAgent + ", ContentDisposition: " + contentDisposition + ", MimeType: " + mimeType + ", ContentLength: " + contentLength);
        });
    }

    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * JavascriptInterface methods run on a WebView background thread, so all WebView work is
         * posted to the UI thread.
         */
        @JavascriptInterface
        public void openSettings() {
            runOnUiThread(() -> {
                // 创建一个简单的 WebView
                WebView tempWebView = new WebView(mContext);
                tempWebView.loadUrl("about:blank"); // 加载一个空白页面
                tempWebView.clearHistory(); // 清除历史
                // WebView's cache is shared by the whole app, so clearing it through a temporary
                // WebView also clears it for mWebView. The temporary WebView is destroyed and the
                // app restarted only after the client certificate preferences are cleared.
                tempWebView.clearCache(true); // 清除缓存
                WebView.clearClientCertPreferences(() -> runOnUiThread(() -> {
                    tempWebView.destroy();
                    restartApp();
                }));
            });
        }

    }

    /**
     * evaluateJavascript returns a JSON value: 1234 gives 1234, "\"1234\"" gives 1234, and "null",
     * "undefined", empty or non-numeric input gives 0. It never throws.
     */
    private static int parseContentLengthSafe(String raw) {
        if (raw == null) return 0;
        String s = raw.trim();
        if (s.isEmpty() || "null".equals(s) || "undefined".equals(s)) return 0;
        // 兼容 evaluateJavascript 把数字返回成 "1234" 字符串（带引号）的情况
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
            s = s.substring(1, s.length() - 1);
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            Log.w("CSS_TAG", "parseContentLengthSafe: 非法返回值 " + raw);
            return 0;
        }
    }

    private boolean tryDirectAppLaunchForOpenProxy(String url) {
        if (url == null) {
            return false;
        }
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            return false;
        }
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        // Host matching ignores case, so keys in OPEN_PROXY_HOST_TO_SCHEME must be lowercase.
        String customScheme = OPEN_PROXY_HOST_TO_SCHEME.get(host.toLowerCase());
        if (customScheme == null) {
            return false;
        }
        String path = uri.getPath();
        // This is a substring test, so paths such as "/opened" or "/a/open/b" also match.
        boolean matchOAuthRedirect = path != null && path.contains("/open");
        if (!matchOAuthRedirect) {
            return false;
        }
        Uri.Builder builder = new Uri.Builder().scheme(customScheme).authority("open");
        if (uri.getEncodedQuery() != null) {
            builder.encodedQuery(uri.getEncodedQuery());
        }
        if (uri.getEncodedFragment() != null) {
            builder.encodedFragment(uri.getEncodedFragment());
        }
        Uri customUri = builder.build();
        Intent intent = new Intent(Intent.ACTION_VIEW, customUri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            Log.i("ThirdPartWebView", "OAuth 代理页直跳: " + url + " -> " + customUri);
            return true;
        } catch (ActivityNotFoundException | SecurityException ex) {
            Log.w("ThirdPartWebView", "OAuth 代理页直跳失败，回退到 WebView 加载: " + url, ex);
            return false;
        }
    }

    private boolean handleExternalScheme(WebView view, String url) {
        Intent intent = null;
        String fallbackUrl = null;

        if (url.startsWith("intent://") || url.startsWith("intent:")) {
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // The fallback is read before the intent is changed. It is only used when it is
                // http(s) and no activity could be started.
                fallbackUrl = intent.getStringExtra("browser_fallback_url");
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // With the component and selector cleared, the page-supplied intent resolves only
                // through its action, data and the BROWSABLE category. It can never resolve to a
                // component the page names directly.
                intent.setComponent(null);
                intent.setSelector(null);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (URISyntaxException ex) {
                Log.w("ThirdPartWebView", "intent:// 解析失败: " + url, ex);
                intent = null;
            }
        } else {
            try {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (Exception ex) {
                Log.w("ThirdPartWebView", "外部 scheme 构造失败: " + url, ex);
                intent = null;
            }
        }

        if (intent != null) {
            try {
                view.getContext().startActivity(intent);
                return true;
            } catch (ActivityNotFoundException | SecurityException ex) {
                Log.w("ThirdPartWebView", "外部 App 启动失败: " + url, ex);
            }
        }

        if (fallbackUrl != null && (fallbackUrl.startsWith("http://") || fallbackUrl.startsWith("https://"))) {
            loadUrlWithCheck(fallbackUrl);
            return true;
        }

        MiuiToastKt.showExtToast("无法打开此链接，请尝试跳转至系统浏览器", 5000);
        // Always returns true, so the WebView never tries to load a non-http(s) URL itself, even
        // when nothing could handle it.
        return true;
    }

    /**
     * Multiplies by density: 12dp at density 2.75 gives 33px.
     */
    public float dpToPx(float dpValue) {
        // 获取屏幕密度
        float scale = getResources().getDisplayMetrics().density;
        // 转换公式
        return (dpValue * scale);
    }

    /**
     * Resets for a new page. It starts at 5% so the bar is visible before the first progress
     * report arrives.
     */
    private void startLinkProgress() {
        if (linkProgressView == null) return;
        linkProgressView.animate().cancel();
        linkProgressFadingOut = false;
        currentLinkProgress = 5; // 开始时快速跳到一点初始位置
        linkProgressView.setVisibility(View.VISIBLE);
        linkProgressView.setAlpha(0.3f);
        linkProgressView.setScaleX(currentLinkProgress / 100f);
    }

    private void updateLinkProgress(int newProgress) {
        if (linkProgressView == null) return;
        int clamped = Math.max(0, Math.min(newProgress, 100));
        // While the bar fades out, the scale is frozen. Only a report of 100 restarts the
        // completion fade. Lower values from a late callback are dropped.
        if (linkProgressFadingOut) {
            if (clamped >= 100) {
                completeLinkProgress(); // 强制进入完成动画
            }
            return; // 在淡出期间不再更新比例
        }

        // Progress only moves forward. If the reports are 40 and then 30, the bar stays at 40%.
        // Input is clamped to 0..100 first, so 120 counts as 100.
        if (clamped <= currentLinkProgress) {
            return;
        }

        currentLinkProgress = clamped;
        linkProgressView.setVisibility(View.VISIBLE);
        linkProgressView.setAlpha(0.3f);
        linkProgressView.setScaleX(currentLinkProgress / 100f);

        if (currentLinkProgress >= 100) {
            completeLinkProgress();
        }
    }

    /**
     * Fills the bar and fades it out over 500ms. Any running fade is cancelled before the fields
     * are set. If a cancelled fade's end listener resets progress to 0, that reset happens first
     * and is then overwritten here. Once the fade ends, the bar is hidden at scale 0 and progress
     * returns to 0, ready for the next page.
     */
    private void completeLinkProgress() {
        if (linkProgressView == null) return;
        // 停止之前动画
        linkProgressView.animate().cancel();
        currentLinkProgress = 100;
        linkProgressFadingOut = true;

        // 先填满并淡出进度条
        linkProgressView.setVisibility(View.VISIBLE);
        linkProgressView.setAlpha(0.3f);
        linkProgressView.setScaleX(1f);
        linkProgressView.animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        linkProgressView.setScaleX(0f);
                        linkProgressView.setVisibility(View.INVISIBLE);
                        linkProgressView.animate().setListener(null);
                        currentLinkProgress = 0;
                        linkProgressFadingOut = false;
                    }
                })
                .start();
    }

    private class CustomWebChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            showCustomAlertDialog("提示", message, result);
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String line = "[" + consoleMessage.messageLevel() + "] "
                    + consoleMessage.message()
                    + " @ " + consoleMessage.sourceId()
                    + ":" + consoleMessage.lineNumber();
            switch (consoleMessage.messageLevel()) {
                case ERROR:
                    Log.e("ThirdPartWebView/Console", line);
                    break;
                case WARNING:
                    Log.w("ThirdPartWebView/Console", line);
                    break;
                case DEBUG:
                    Log.d("ThirdPartWebView/Console", line);
                    break;
                default:
                    Log.i("ThirdPartWebView/Console", line);
                    break;
            }
            // Returning true marks the message as handled.
            return true;
        }

    }


    private void updateNavigationButtons() {
        runOnUiThread(() -> {
            // 更新后退按钮状态
            if (mWebView.canGoBack()) {
                backwardButton.setAlpha(1f);
                backwardButton.setEnabled(true);
            } else {
                backwardButton.setAlpha(0.3f);
                backwardButton.setEnabled(false);
            }

            // 更新前进按钮状态
            if (mWebView.canGoForward()) {
                forwardButton.setAlpha(1f);
                forwardButton.setEnabled(true);
            } else {
                forwardButton.setAlpha(0.3f);
                forwardButton.setEnabled(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoadingAnimationController.updateActivitySnapshot(this);
        updateBackCallbackEnabled();
    }

    @Override
    protected void onPause() {
        LoadingAnimationController.updateActivitySnapshot(this);
        super.onPause();
    }

}
