/*
 * Shows the download tasks held by the shared ResumableDownloadManager in a RecyclerView, along
 * with the public Downloads folder path and a button that opens that folder in a file manager.
 * onCreate picks theme-dependent icons and static colours, builds the adapter, loads a first
 * snapshot and registers a listener. After that, both the listener and onResume push fresh
 * snapshots to the adapter on the UI thread. Predictive back gestures are forwarded to the
 * LoadingAnimationController. A night-mode change after creation restarts the whole process, and
 * onDestroy removes the listener so the manager stops calling back into this activity.
 */
package com.elvenia.mobileapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.BackEventCompat;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvenia.mobileapp.download.ResumableDownloadManager;
import com.elvenia.mobileapp.ui.LoadingAnimationController;

import java.util.ArrayList;
import java.util.List;

public class DownloadManagerActivity extends DpiAwareComponentActivity {
    /**
     * These are public static, so they outlive the activity and are overwritten on every onCreate;
     * the radius defaults below are replaced there by dp-converted values.
     */
    public static boolean isNightMode;
    public static float CardRadius = 50.0F;
    public static float AlartRadius = 60.0F;
    public static boolean isAlartShowing;
    public static int navigationBarHeightOrigin;
    public static int DialogBg = android.graphics.Color.WHITE;

    private final LoadingAnimationController loadingAnimationController = new LoadingAnimationController();
    private RecyclerView recyclerView;
    private DownloadListAdapter adapter;
    private ResumableDownloadManager resumableDownloadManager;
    private TextView downloadPathTextView;

    private TextView openDownload;
    private ResumableDownloadManager.Listener downloadListener;

    private int currentNightMode;
    /**
     * The adapter starts with this empty list; real content arrives later through setDownloadData.
     */
    private final List<Object> dataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_download_manager);
        LoadingAnimationController.registerActivity(this);
        // The flag is static and may still be true from an earlier instance, so it is cleared on
        // each creation.
        isAlartShowing = false;

        // 初始化控件 & 预测性返回动画
        LinearLayout downloadsLayout = findViewById(R.id.downloads_layout);
        View contentView = findViewById(android.R.id.content);
        LinearLayout systemBars = findViewById(R.id.systemBars);
        ImageView backButton = findViewById(R.id.backButton);
        // The button goes through the dispatcher so it reaches the same callback as the system
        // back action, not finish() directly.
        backButton.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        // The callback is enabled from the start and tied to this activity's lifecycle, so it
        // handles every back event while the activity is alive.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackStarted(@NonNull androidx.activity.BackEventCompat backEvent) {
                loadingAnimationController.onBackStarted(contentView, backEvent.getTouchX(), backEvent.getTouchY());
            }

            @Override
            public void handleOnBackProgressed(@NonNull androidx.activity.BackEventCompat backEvent) {
                loadingAnimationController.onBackProgress(contentView, backEvent.getProgress());
            }

            @Override
            public void handleOnBackCancelled() {
                loadingAnimationController.onBackCancelled(contentView);
            }

            @Override
            public void handleOnBackPressed() {
                // A back that began as a predictive gesture lets the controller finish its exit
                // animation and then closes without the system transition; a plain back, such as
                // the button, just finishes.
                if (loadingAnimationController.isPredictiveBackInProgress()) {
                    loadingAnimationController.onBackInvoked(contentView, DownloadManagerActivity.this::finishWithoutAnimation);
                } else {
                    finish();
                }
            }
        });

        ImageView menuButton = findViewById(R.id.menuButton);
        menuButton.setVisibility(View.INVISIBLE);

        // 缩放圆角值
        CardRadius = MainActivity.dpToPx(this, 16);
        AlartRadius = MainActivity.dpToPx(this, 18);

        // 系统栏内边距适配
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> {
            // Only the top system-bar inset is applied, as top padding on the header; the insets
            // are returned unconsumed so other views still receive them.
            Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            systemBars.setPadding(0, statusBars.top, 0, 0);
            return insets;
        });

        downloadsLayout.setBackgroundColor(getColor(R.color.webViewBg));
        LinearLayout banner = findViewById(R.id.banner);
        ImageView bigLogo = findViewById(R.id.bigLogo);
        openDownload = findViewById(R.id.openDownload);

        // Masking keeps only the night-mode bits of uiMode, leaving YES, NO or UNDEFINED for the
        // switch.
        int nightModeFlags = getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // isNightMode and DialogBg are static, so UI_MODE_NIGHT_NO resets them to the light set
        // like the undefined case.
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                isNightMode = true;
                backButton.setImageResource(R.drawable.back_dark);
                menuButton.setImageResource(R.drawable.menu_dark);
                bigLogo.setImageResource(R.drawable.file_dark);
                DialogBg = android.graphics.Color.parseColor("#1C1C1C");
                break;
            case Configuration.UI_MODE_NIGHT_NO:
            default:
                isNightMode = false;
                backButton.setImageResource(R.drawable.back);
                menuButton.setImageResource(R.drawable.menu);
                bigLogo.setImageResource(R.drawable.file);
                DialogBg = android.graphics.Color.WHITE;
                break;
        }
        // This is built after the switch so the banner uses the DialogBg of the current theme.
        banner.setBackground(new SmoothRoundRectDrawable(DialogBg, CardRadius));

        // 初始化下载相关
        resumableDownloadManager = ResumableDownloadManager.getInstance(this);
        recyclerView = findViewById(R.id.download_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DownloadListAdapter(dataList, resumableDownloadManager, this);
        recyclerView.setAdapter(adapter);

        // 下载路径展示
        String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        downloadPathTextView = findViewById(R.id.download_path_text_view);
        downloadPathTextView.setText(downloadPath);

        loadDownloadTasks();
        // It passes the directory name, not the absolute path shown above; FileUtils turns that
        // name into a storage URI.
        openDownload.setOnClickListener(v -> FileUtils.openDirectory(DownloadManagerActivity.this, Environment.DIRECTORY_DOWNLOADS));

        // 监听下载数据，设置监听到数据后的UI操作
        downloadListener = this::updateListOnUi;
        resumableDownloadManager.addListener(downloadListener);

        // 记录初始化时的夜间模式
        currentNightMode = nightModeFlags;
    }

    void loadDownloadTasks() {
        // 获得一个"快照"，传递给 Adapter 去安全地更新 UI
        final List<DownloadItem> snapshot = resumableDownloadManager.getSnapshot();
        // runOnUiThread runs at once when called on the main thread and posts otherwise, so this
        // is safe from onCreate and onResume alike.
        runOnUiThread(() -> adapter.setDownloadData(snapshot));
    }

    /**
     * 当下载数据发生变化时，从后台线程调用的方法。
     * 它获取最新的数据快照，并发送到主线程以更新 Adapter。
     * @param snapshot 最新的下载项列表
     */
    private void updateListOnUi(final List<DownloadItem> snapshot) {
        // The snapshot is captured by the lambda, so the adapter receives the list as delivered,
        // on the main thread.
        runOnUiThread(() -> adapter.setDownloadData(snapshot));
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoadingAnimationController.updateActivitySnapshot(this);
        // Reloading here picks up changes made while the activity was paused.
        loadDownloadTasks();
    }

    @Override
    protected void onPause() {
        // The snapshot is updated before super.onPause so it still reflects the visible state.
        LoadingAnimationController.updateActivitySnapshot(this);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newNightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Only a night-mode change triggers a restart; other configuration changes go no further
        // than the base class.
        if (currentNightMode != newNightMode) {
            currentNightMode = newNightMode;
            restartApp();
        }
    }

    private void restartApp() {
        // If no launch intent exists, nothing is started, but the process is still shut down
        // below.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finishAffinity();
        // Ending the process makes static fields such as isNightMode and DialogBg start fresh in
        // the restarted app.
        System.exit(0);
    }

    @Override
    protected void onDestroy() {
        // The content view is handed over before unregistering so the controller can release
        // anything tied to it.
        loadingAnimationController.onHostDestroy(findViewById(android.R.id.content));
        LoadingAnimationController.unregisterActivity(this);
        // The null check and reset make sure the listener is removed only once.
        if (downloadListener != null) {
            resumableDownloadManager.removeListener(downloadListener);
            downloadListener = null;
        }
        super.onDestroy();
    }

    private void finishWithoutAnimation() {
        finish();
        // Called after finish to suppress the default close transition, because the controller has
        // already animated the exit.
        overridePendingTransition(0, 0);
    }
}
