/*
 * Launcher screen that downloads the forum's node list on a background thread, stores it in
 * sNodeMap and sTreeMap, and shows one home section per top-level category through HomeAdapter. In
 * onCreate it also sets public static values such as night mode, card radius, carousel fallback
 * data and the bottom inset. It offers fetch and showSslAlertDialog as shared static helpers. The
 * statics are plain fields, so they hold whatever the last onCreate or insets pass wrote.
 */
package com.elvenia.mobileapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvenia.mobileapp.ui.LoadingAnimationController;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher: the home list of forum sections, and the app-wide state the other screens read.
 */
public class MainActivity extends DpiAwareComponentActivity {
    // 已打开窗口的网址栈与 Activity 栈（WebViewActivity 在类加载时取用）
    public static final List<String> urlStack = new ArrayList<>();
    public static final List<Activity> activityStack = new ArrayList<>();
    /**
     * Taken from the configuration in onCreate and kept until MainActivity is created again.
     */
    public static boolean isNightMode;
    public static String AppVersionName = "";
    public static int AppVersionCode;
    /**
     * Default in pixels until onCreate replaces it with 18dp converted for the screen density.
     */
    public static float CardRadius = 60;
    /**
     * Bottom system-bar inset in pixels, stored each time insets are applied to this window.
     */
    public static int navigationBarHeightOrigin;
    public static boolean isDohEnabled;
    public static SharedPreferences carouselFallback;
    /**
     * volatile lets a value written on one thread be read on another without locking.
     */
    public static volatile String carouselFallbackData;
    public static Map<String, String> extraHeaders = new HashMap<>();
    public static List<String> exclusionList = new ArrayList<>();
    public static Map<String, List<Integer>> PrefixColor = new LinkedHashMap<>();
    public static boolean isWebviewNightModeOn;
    /**
     * html, img and video are each inverted and hue-rotated, so images and video inside the
     * inverted page are turned a second time and keep their own colours.
     */
    public static String NightModeCSS = "html, img, video { filter: invert(1) hue-rotate(180deg) !important; }";
    /**
     * Filled by loadNodes: node id to node, and parent id to child ids with 0 as the root; both
     * stay null until a load gets that far.
     */
    public static Map<Integer, Node> sNodeMap;
    public static Map<Integer, List<Integer>> sTreeMap;

    private final LoadingAnimationController loadingAnimationController = new LoadingAnimationController();
    private RecyclerView recyclerView;

    // 论坛版块列表接口的返回格式
    static class NodeList {
        /**
         * Gson turns the JSON object's string keys into Integer keys because of this declared
         * type.
         */
        Map<Integer, List<Integer>> tree_map;
        List<Node> nodes;
    }

    /**
     * density is pixels per dp; e.g. with density 2.75, 18dp gives 49.5px.
     */
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_list);
        LoadingAnimationController.registerActivity(this);

        // The mask keeps only the night bits of uiMode, so this is true only when the system
        // reports night mode as on.
        isNightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // Card corners become 18dp on this screen, replacing the default of 60.
        CardRadius = dpToPx(this, 18f);
        carouselFallback = getSharedPreferences("carouselFallback", MODE_PRIVATE);
        // Null when nothing has been stored yet.
        carouselFallbackData = carouselFallback.getString("carouselFallbackData", null);

        LinearLayout systemBars = findViewById(R.id.systemBars);
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            systemBars.setPadding(0, insets.top, 0, 0);
            // Only the top inset becomes padding here; the bottom one is just recorded.
            navigationBarHeightOrigin = insets.bottom;
            return windowInsets;
        });
        findViewById(R.id.backButton).setVisibility(View.INVISIBLE);
        findViewById(R.id.menuButton).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title)).setText(getApplicationInfo().loadLabel(getPackageManager()));
        findViewById(R.id.main_activity_layout).setBackgroundColor(getColor(R.color.ViewBg));

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Runs after the RecyclerView is set up, since the load's completion sets its adapter.
        loadNodes();
    }

    // 后台加载论坛版块树，完成后按顶层分类生成首页列表
    private void loadNodes() {
        new java.lang.Thread(() -> {
            // Created before the try, so an adapter is set even when the load fails.
            List<CategorySection> sections = new ArrayList<>();
            try {
                // fetch throws on network errors, and a null or malformed body makes the code
                // below throw; every case ends in the catch.
                NodeList nodeList = new Gson().fromJson(fetch("https://www.board.example/api/nodes/"), NodeList.class);
                Map<Integer, Node> nodeMap = new HashMap<>();
                // With duplicate node_id values the later node wins.
                for (Node node : nodeList.nodes) {
                    nodeMap.put(node.node_id, node);
                }
                sNodeMap = nodeMap;
                sTreeMap = nodeList.tree_map;
                // Children of id 0 are the top-level nodes in tree order; without a root entry the
                // home list is just empty.
                for (Integer id : sTreeMap.getOrDefault(0, new ArrayList<>())) {
                    Node node = sNodeMap.get(id);
                    // Only Category nodes become sections; other top-level types and ids without a
                    // node are skipped.
                    if (node != null && "Category".equals(node.node_type_id)) {
                        CategorySection section = CategoryListActivity.buildSection(id);
                        // The category's own title is set after buildSection returns.
                        section.categoryTitle = node.title;
                        sections.add(section);
                    }
                }
            } catch (Exception e) {
                // Sections built before the failure stay in the list and are still shown.
                Log.e("MainActivity", "loadNodes", e);
                runOnUiThread(() -> MiuiToastKt.showExtToast("论坛版块加载失败，请检查网络连接", 5000L));
            }
            // Runs after success or failure alike, so the list always gets an adapter.
            runOnUiThread(() -> recyclerView.setAdapter(new HomeAdapter(this, sections)));
        }).start();
    }

    /**
     * Blocking GET returning the body as UTF-8 text, so it must run off the main thread. An error
     * status makes getInputStream throw IOException instead of returning the error body.
     */
    static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and each read wait at most 5 seconds; a slow but steady body can take longer
        // in total.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            // The connection is released whether reading succeeded or threw.
            connection.disconnect();
        }
    }

    // 证书错误时询问用户是否继续访问
    public static void showSslAlertDialog(Activity activity, SslErrorHandler handler, SslError error) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_custom, null);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(dialogView).create();
        // Outside taps do nothing, so the user must pick a button; the back key still cancels the
        // dialog, which the listener below turns into handler.cancel().
        dialog.setCanceledOnTouchOutside(false);
        // The window background is cleared so only the rounded drawable set on the layout shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        FrameLayout layout = dialogView.findViewById(R.id.auth_dialog_custom_layout);
        // Dark grey in night mode, white otherwise, with 18dp corners.
        layout.setBackground(new SmoothRoundRectDrawable(isNightMode ? Color.rgb(28, 28, 28) : Color.WHITE,
                dpToPx(activity, 18f)));
        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText("安全警告");
        ((TextView) dialogView.findViewById(R.id.dialog_message)).setText(
                "此网站的安全证书存在问题（" + error.getUrl() + "），是否继续访问？");
        TextView positiveButton = dialogView.findViewById(R.id.dialog_positive_button);
        positiveButton.setText("继续");
        positiveButton.setOnClickListener(v -> {
            // dismiss does not fire the cancel listener, so the handler gets exactly one answer
            // from this button.
            handler.proceed();
            dialog.dismiss();
        });
        TextView negativeButton = dialogView.findViewById(R.id.dialog_negative_button);
        negativeButton.setText("取消");
        negativeButton.setOnClickListener(v -> {
            handler.cancel();
            dialog.dismiss();
        });
        // Covers the back key, so the pending WebView request is not left without an answer.
        dialog.setOnCancelListener(d -> handler.cancel());
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoadingAnimationController.updateActivitySnapshot(this);
    }

    @Override
    protected void onPause() {
        LoadingAnimationController.updateActivitySnapshot(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        loadingAnimationController.onHostDestroy(findViewById(android.R.id.content));
        LoadingAnimationController.unregisterActivity(this);
        super.onDestroy();
    }
}
