/*
 * Shows the cards for one category's child nodes, read from the node and tree maps that
 * MainActivity holds statically, with header icons picked by night mode and predictive back
 * handled by a LoadingAnimationController. onCreate reads "category_id" from the intent and
 * finishes early if it is missing or either map is null; otherwise it builds one CategorySection
 * and hands it to HomeAdapter. buildSection and the recursive calculateCounts turn child nodes
 * into ForumCardData, with discussion and message totals summed through nested categories. A
 * night-mode change while running ends the process and relaunches the app instead of recoloring in
 * place.
 */
package com.elvenia.mobileapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Bundle;
import android.view.View;
import android.view.ViewOutlineProvider;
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

import com.elvenia.mobileapp.ui.LoadingAnimationController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CategoryListActivity extends DpiAwareComponentActivity{

    /**
     * Per-instance controller that animates the content view during a back gesture; the static
     * register, snapshot and unregister calls tie this activity to the class separately.
     */
    private final LoadingAnimationController loadingAnimationController =
            new LoadingAnimationController();
    public static float AlartRadius = 60;
    /**
     * Night bits of uiMode, recorded at the end of onCreate and compared in
     * onConfigurationChanged; an early finish leaves it at 0.
     */
    private int currentNightMode;
    /**
     * Static, so the value set by the most recently created instance is what every reader sees.
     */
    public static int DialogBg = Color.WHITE;
    public static final float CardRadius = 60;
    private boolean isNightMode = false;
    private int categoryId;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_category_list);
        LoadingAnimationController.registerActivity(this);

        LinearLayout mainLayout = findViewById(R.id.main_activity_layout);
        View predictiveBackTarget = findViewById(android.R.id.content);

        LinearLayout linearLayout = findViewById(R.id.systemBars);
        // Pads only the top of the systemBars layout by the system-bar top inset, and returns the
        // insets unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            linearLayout.setPadding(0, systemBars.top, 0, 0);
            return windowInsets;
        });

        ImageView backButton = findViewById(R.id.backButton);
        // Goes through the dispatcher so a tap is handled by the same callback as system back.
        backButton.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        // Enabled from the start and bound to this activity's lifecycle; the started, progressed
        // and cancelled hooks forward touch position and progress to the controller against the
        // content view.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackStarted(@NonNull BackEventCompat backEvent) {
                loadingAnimationController.onBackStarted(
                        predictiveBackTarget,
                        backEvent.getTouchX(),
                        backEvent.getTouchY());
            }

            @Override
            public void handleOnBackProgressed(@NonNull BackEventCompat backEvent) {
                loadingAnimationController.onBackProgress(
                        predictiveBackTarget,
                        backEvent.getProgress());
            }

            @Override
            public void handleOnBackCancelled() {
                loadingAnimationController.onBackCancelled(predictiveBackTarget);
            }

            @Override
            public void handleOnBackPressed() {
                // During a gesture the controller gets a callback that finishes without a window
                // transition; a plain back finishes normally.
                if (loadingAnimationController.isPredictiveBackInProgress()) {
                    loadingAnimationController.onBackInvoked(
                            predictiveBackTarget,
                            () -> finishWithoutAnimation());
                } else {
                    finish();
                }
            }
        });

        View headerView = findViewById(R.id.header);
        // A 1px strip along the bottom edge, so any elevation shadow comes from that line only;
        // with a height of 120 the rect spans y 119 to 120.
        headerView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Left, top, right, bottomを指定して、ヘッダーの下辺に1pxのRect（RoundRect）を作成
                outline.setRoundRect(0, view.getHeight() - 1, view.getWidth(), view.getHeight(), 0);
            }
        });
        ImageView menuButton = findViewById(R.id.menuButton);
        // INVISIBLE keeps the button's space in the header, and it still receives an icon below.
        menuButton.setVisibility(View.INVISIBLE);
        mainLayout.setBackgroundColor(getColor(R.color.ViewBg));



        // ナイトモードか通常モードかをチェック
        int nightModeFlags = getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

            // The NIGHT_NO and default cases reset the light set, as DialogBg is static.
            switch (nightModeFlags) {
                case Configuration.UI_MODE_NIGHT_YES:
                        // ナイトモードがオンの場合
                        isNightMode = true;
                        backButton.setImageResource(R.drawable.back_dark);
                        menuButton.setImageResource(R.drawable.menu_dark);
                        DialogBg = Color.rgb(28, 28, 28);
                        break;
                case Configuration.UI_MODE_NIGHT_NO:
                default:
                        // それ以外の場合
                        isNightMode = false;
                        backButton.setImageResource(R.drawable.back);
                        menuButton.setImageResource(R.drawable.menu );
                        DialogBg = Color.WHITE;
                        break;
            }




        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this)); // これを忘れると何も表示されません！

        // MainActivityからの情報を受け取る
        categoryId = getIntent().getIntExtra("category_id", -1);

        // Returning here skips the adapter and leaves currentNightMode unset.
        if (categoryId == -1 || MainActivity.sNodeMap == null || MainActivity.sTreeMap == null) {
            finish();
            return;
        }

        // データを作成してUIに反映させる
        List<CategorySection> sections = buildSectionsForCategory(categoryId);

        HomeAdapter adapter = new HomeAdapter(this, sections);
        recyclerView.setAdapter(adapter);
        // Stored only after the list is built, as the baseline for onConfigurationChanged.
        currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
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
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newNightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Other configuration changes pass through without a restart.
        if (currentNightMode != newNightMode) {
            currentNightMode = newNightMode;
            restartApp(); // アプリを再起動
        }
    }
    private void restartApp() {
        // If no launch intent exists nothing is started, yet the app still closes; System.exit
        // also drops static state such as DialogBg and the MainActivity maps.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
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
     * Yields at most one section, or an empty list when categoryId is absent from sNodeMap, in
     * which case the title is not set.
     */
    private List<CategorySection> buildSectionsForCategory(int categoryId) {

        Node categoryNode = MainActivity.sNodeMap.get(categoryId);
        List<CategorySection> sections = new ArrayList<>();

        if (categoryNode == null) return sections; // カテゴリ自体が見つからなければ空リストを返す

        ((TextView)findViewById(R.id.title)).setText(categoryNode.title);
        sections.add(buildSection(categoryId));
        return sections;
    }

    // Also builds each top-level section of MainActivity's home list.
    static CategorySection buildSection(int categoryId) {
        // Reads only the MainActivity maps and leaves categoryTitle unset; an id missing from
        // sTreeMap gives an empty section, and cards follow the child order in the tree map.
        CategorySection section = new CategorySection();

        // 表示すべき子ノード（Category / Forum / LinkForum）をカードに変換する
        for (Integer childId : MainActivity.sTreeMap.getOrDefault(categoryId, new ArrayList<>())) {
            // Child ids with no node are skipped.
            Node childNode = MainActivity.sNodeMap.get(childId);
            if (childNode != null && childNode.display_in_list &&
                    ("Category".equals(childNode.node_type_id) ||
                            "Forum".equals(childNode.node_type_id) ||
                            "LinkForum".equals(childNode.node_type_id))) {

                // --- NodeからForumCardDataへの変換ロジック ---
                int[] counts = calculateCounts(childNode, MainActivity.sNodeMap, MainActivity.sTreeMap);
                // counts[0] is discussions and counts[1] messages; a LinkForum gets 0 and 0, since
                // calculateCounts reads only Forum and Category nodes.
                ForumCardData card= new ForumCardData();

                card.nodeId = childNode.node_id;
                card.forumTitle = childNode.title;
                card.forumDescription = childNode.description;// カテゴリも説明を持つ
                card.discussionCountSum = counts[0];
                card.messageCountSum = counts[1];
                card.isLinkForum = "LinkForum".equals(childNode.node_type_id);

                // type_dataがあればリンクURL、なければview_urlを使用
                card.targetUrl = (childNode.type_data != null) ? childNode.type_data.link_url : childNode.view_url;

                section.forumCards.add(card);
            }
        }
        return section;
    }
    // 子ノードを再帰的にたどって件数を合計する
    private static int[] calculateCounts(Node node, java.util.Map<Integer, Node> nodeMap, java.util.Map<Integer, List<Integer>> treeMap) {
        // A Forum gives its own counts and does not visit its children; a Category ignores its own
        // type_data and sums every child, including those hidden from the list. Category A with
        // Forum B (3, 10) and Category C holding Forum D (2, 5) gives {5, 15}.
        int discussions = 0, messages = 0;
        if ("Forum".equals(node.node_type_id) && node.type_data != null) {
            discussions = node.type_data.discussion_count;
            messages = node.type_data.message_count;
        }
        if ("Category".equals(node.node_type_id)) {
            List<Integer> children = treeMap.get(node.node_id);
            if (children != null) {
                for (Integer childId : children) {
                    Node child = nodeMap.get(childId);
                    if (child != null) {
                        int[] childCounts = calculateCounts(child, nodeMap, treeMap);
                        discussions += childCounts[0];
                        messages += childCounts[1];
                    }
                }
            }
        }
        return new int[]{discussions, messages};
    }

    @Override
    protected void onDestroy() {
        // The controller is released before the activity is unregistered and before super tears
        // the view down.
        loadingAnimationController.onHostDestroy(findViewById(android.R.id.content));
        LoadingAnimationController.unregisterActivity(this);
        super.onDestroy();
    }

    private void finishWithoutAnimation() {
        finish();
        // Zero animations suppress the closing transition; the only caller is the callback given
        // to onBackInvoked.
        overridePendingTransition(0, 0);
    }
}
