/*
 * Shows the thread list of the forum whose API address arrives in the forum_url intent extra. Page
 * 1 is fetched on a background thread and replaces the adapter's sticky and normal threads. Later
 * pages are fetched when the list is scrolled to its end, and they are appended after a loading
 * footer is shown. currentPage, lastPage and isLoading are only read and written on the UI thread,
 * and together they decide whether another page may be requested.
 */
package com.elvenia.mobileapp;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvenia.mobileapp.ui.LoadingAnimationController;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * One forum's thread list: sticky threads first, then the normal ones a page at a time.
 */
public class ForumDetailActivity extends DpiAwareComponentActivity {
    // 前缀筛选（null 为不筛选）
    public static String prefixFilter;
    private final LoadingAnimationController loadingAnimationController = new LoadingAnimationController();
    private ThreadAdapter adapter;
    private String forumUrl;
    /**
     * Last page loaded; the next scroll-triggered fetch asks for currentPage + 1.
     */
    private int currentPage = 1;
    /**
     * Highest page the API reports; while it equals currentPage no further page is requested.
     */
    private int lastPage = 1;
    /**
     * Set before a fetch starts and cleared on the UI thread when it ends, so repeated onScrolled
     * calls at the bottom cannot start a second fetch.
     */
    private boolean isLoading;

    // 版块接口的返回格式
    static class ForumPage {
        Forum forum;
        List<Thread> sticky;
        List<Thread> threads;
        Pagination pagination;
    }

    static class Pagination {
        /**
         * Gson fills these by field name from the snake_case JSON keys.
         */
        int current_page;
        int last_page;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_list);
        LoadingAnimationController.registerActivity(this);

        LinearLayout systemBars = findViewById(R.id.systemBars);
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            systemBars.setPadding(0, insets.top, 0, 0);
            return windowInsets;
        });
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        findViewById(R.id.menuButton).setVisibility(View.INVISIBLE);
        findViewById(R.id.main_activity_layout).setBackgroundColor(getColor(R.color.ViewBg));

        forumUrl = getIntent().getStringExtra("forum_url");
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ThreadAdapter(this, new ArrayList<>());
        recyclerView.setAdapter(adapter);
        // 滑到列表底部且还有下一页时加载更多
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                // canScrollVertically(1) is false once the list cannot move further down; e.g.
                // with currentPage 2 and lastPage 5 reaching the end requests page 3.
                if (!isLoading && currentPage < lastPage && !view.canScrollVertically(1)) {
                    loadPage(currentPage + 1);
                }
            }
        });
        // The first page also carries the forum title that the title bar shows.
        loadPage(1);
    }

    private void loadPage(int page) {
        isLoading = true;
        if (page > 1) {
            // Only later pages get a footer, since page 1 fills an empty list; on failure the
            // footer is removed again below.
            adapter.addLoadingFooter();
        }
        new java.lang.Thread(() -> {
            ForumPage result = null;
            try {
                // Page 1 uses forum_url as given, and later pages append &page=N, so the address
                // is expected to carry a query already; e.g. page 3 becomes forumUrl + "&page=3".
                String url = page > 1 ? forumUrl + "&page=" + page : forumUrl;
                // Any network or parse error leaves result null, which is reported on the UI
                // thread below.
                result = new Gson().fromJson(MainActivity.fetch(url), ForumPage.class);
            } catch (Exception e) {
                Log.e("ForumDetailActivity", "loadPage " + page, e);
            }
            // The UI lambda needs an effectively final value, so result is copied once all
            // assignments are done.
            ForumPage data = result;
            runOnUiThread(() -> {
                isLoading = false;
                // A failed fetch leaves currentPage unchanged, so scrolling to the end again
                // retries the same page.
                if (data == null) {
                    adapter.removeLoadingFooter();
                    MiuiToastKt.showExtToast("帖子列表加载失败，请检查网络连接", 3000L);
                    return;
                }
                currentPage = page;
                // Without pagination data lastPage becomes the page just loaded, which stops
                // further paging.
                lastPage = data.pagination != null ? data.pagination.last_page : page;
                if (page == 1) {
                    ((TextView) findViewById(R.id.title)).setText(data.forum.title);
                    // Page 1 replaces whatever the adapter held with the sticky and normal
                    // threads.
                    adapter.setThreadData(data.sticky, data.threads);
                } else {
                    adapter.addMoreThreads(data.threads);
                }
            });
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The controller's snapshot of this activity is refreshed both when the activity comes to
        // the front and before it leaves.
        LoadingAnimationController.updateActivitySnapshot(this);
    }

    @Override
    protected void onPause() {
        LoadingAnimationController.updateActivitySnapshot(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The content view is passed while the views still exist, before the activity is
        // unregistered.
        loadingAnimationController.onHostDestroy(findViewById(android.R.id.content));
        LoadingAnimationController.unregisterActivity(this);
        super.onDestroy();
    }
}
