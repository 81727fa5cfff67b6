/*
 * Drives a RecyclerView from a mixed List<Object>: a null entry is a loading placeholder, the
 * string "BOTTOM_BAR" is a padded end row, and anything else is bound as a Thread card.
 * setThreadData replaces the contents and addMoreThreads appends a page. Both first strip
 * placeholders and the bar, then drop threads rejected by ForumDetailActivity.prefixFilter or
 * whose threadId is already listed, and finally put the bar back at the end. The list passed to
 * the constructor is edited in place. Card rows are filled by CardBindingUtil, which can open a
 * one-button dialog built here.
 */
package com.elvenia.mobileapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ThreadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // 定义三种不同的视图类型
    private static final int VIEW_TYPE_THREAD = 0;  // 帖子视图类型
    private static final int VIEW_TYPE_LOADING = 1;  // 加载指示器视图类型
    private static final int VIEW_TYPE_SYSTEM_BAR_BOTTOM = 2;  // 底栏视图类型

    // 背景颜色和圆角大小定义
    public static int DialogBg = 0xFFFFFFFF;  // 对话框背景颜色
    public static int PrefixBg = 0xFFF2F2F2;  // 前缀背景颜色
    public static float AlartRadius = 60.0f;  // 警告对话框的圆角半径
    public static float CardRadius = 60.0f;  // 卡片的圆角半径

    /**
     * Holds the threadId of each thread currently in the list, so a thread that appears in both
     * the sticky and normal lists, or on two pages, is shown only once. Only setThreadData clears
     * it.
     */
    private final Set<Integer> existingThreadIds = new HashSet<>();

    // 上下文和数据集合
    private Context context;
    /**
     * This is the caller's list object, not a copy, so every add and remove here changes the
     * caller's list too.
     */
    private List<Object> threadList;  // 存储帖子和其他项的列表（如加载指示器）

    // 构造函数，初始化上下文和帖子数据
    public ThreadAdapter(Context context, List<Object> threadList) {
        this.context = context;
        this.threadList = threadList;
    }

    // 根据位置返回视图类型（帖子、加载指示器或底栏）
    @Override
    public int getItemViewType(int position) {
        // The checks run in order: null means loading and the exact string "BOTTOM_BAR" means the
        // bar. Everything else is reported as a thread and later cast to Thread in
        // onBindViewHolder.
        Object item = threadList.get(position);

        if (item == null) {
            return VIEW_TYPE_LOADING;
        }
        // 检查是否是底栏
        else if (item instanceof String && "BOTTOM_BAR".equals(item)) {
            return VIEW_TYPE_SYSTEM_BAR_BOTTOM;
        }
        else {
            return VIEW_TYPE_THREAD;
        }
    }

    // 创建相应的视图持有者类，根据不同的类型加载不同的布局
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_THREAD) {
            // 加载帖子项的布局
            View view = LayoutInflater.from(context).inflate(R.layout.item_thread_card, parent, false);
            return new ThreadViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            // 加载加载指示器的布局
            View view = LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        } else if (viewType == VIEW_TYPE_SYSTEM_BAR_BOTTOM) {
            // 加载 systemBar 底部布局
            View view = LayoutInflater.from(context).inflate(R.layout.item_systembar_bottom, parent, false);
            return new SystemBarBottomViewHolder(view);
        }

        // Only the three types returned by getItemViewType reach this method.
        return null;
    }

    // 处理视图持有者的数据绑定
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading and bottom-bar holders set up their whole appearance in their constructors, so
        // only thread rows need binding.
        if (holder instanceof ThreadViewHolder) {
            // 如果是帖子类型，绑定帖子数据
            Thread thread = (Thread) threadList.get(position);
            ((ThreadViewHolder) holder).bind(thread);
        } else if (holder instanceof LoadingViewHolder) {
            // 如果是加载指示器类型，什么都不做
        }
    }

    // 返回列表中项的总数
    @Override
    public int getItemCount() {
        return threadList.size();
    }

    // 添加加载更多指示器（用于分页加载）
    public void addLoadingFooter() {
        // A null entry marks the placeholder; getItemViewType maps it to the loading layout.
        threadList.add(null);  // 加载指示器占位项
        notifyItemInserted(threadList.size() - 1);
    }

    // 移除加载更多指示器
    public void removeLoadingFooter() {
        int position = threadList.size() - 1;  // 最后一个项的位置
        // Only the last entry is checked. If it is not null (for example, the bottom bar), nothing
        // is removed.
        if (position >= 0 && threadList.get(position) == null) {  // 确保是加载指示器
            threadList.remove(position);  // 移除加载指示器
            notifyItemRemoved(position);
        }
    }

    /**
     * With no filter set, every thread is kept. Otherwise only an exact prefix match survives. For
     * example, with filter "A", a thread whose prefix is null or "a" is dropped.
     */
    private boolean shouldFilterOut(Thread thread) {
        // 检查是否有筛选条件
        if (ForumDetailActivity.prefixFilter == null) {
            return false; // 没有筛选条件，不过滤
        }

        // 检查帖子的前缀是否匹配筛选条件
        return thread.prefix == null || !thread.prefix.equals(ForumDetailActivity.prefixFilter);
    }

    // 帖子视图持有者类，用于绑定帖子数据
    class ThreadViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        CardView prefix1, prefix2, prefix3;
        TextView tvPrefix;

        ImageView ivAvatar;           // 用户头像
        TextView tvUsername;          // 用户名
        TextView tvPostDate;          // 帖子发布时间
        TextView tvThreadTitle;      // 帖子标题
        TextView tvViewCount, tvReplyCount;  // 浏览数和回复数
        ImageButton btnShare;

        ImageView tvViewImg, tvReplyImg, tvPinImg;

        // 构造函数，初始化视图组件
        public ThreadViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.card);
            ivAvatar = itemView.findViewById(R.id.ivAvatar);  // 用户头像
            tvUsername = itemView.findViewById(R.id.tvUsername);          // 用户名
            tvPostDate = itemView.findViewById(R.id.tvPostDate);          // 发布时间
            tvThreadTitle = itemView.findViewById(R.id.tvThreadTitle);  // 帖子标题
            tvPrefix = itemView.findViewById(R.id.tvPrefix);
            tvViewCount = itemView.findViewById(R.id.tvViewCount);        // 浏览量
            tvReplyCount = itemView.findViewById(R.id.tvReplyCount);      // 回复数
            btnShare = itemView.findViewById(R.id.btnShare);
            tvViewImg = itemView.findViewById(R.id.tvViewImg);
            tvReplyImg = itemView.findViewById(R.id.tvReplyImg);
            prefix1 = itemView.findViewById(R.id.prefix1);
            prefix2 = itemView.findViewById(R.id.prefix2);
            prefix3 = itemView.findViewById(R.id.prefix3);
            tvPinImg = itemView.findViewById(R.id.tvPinImg);
        }

        // 绑定帖子数据并设置视图内容
        public void bind(final Thread thread) {

            // All view filling is delegated. The lambda sends dialog requests from the card to
            // showCustomAlertDialog, casting the opaque result to JsResult.
            CardBindingUtil.bindThreadInfo(
                    context,
                    thread,
                    ivAvatar,
                    tvUsername,
                    tvPostDate,
                    tvThreadTitle,
                    tvPrefix,
                    tvViewCount,
                    tvReplyCount,
                    btnShare,
                    tvViewImg,
                    tvReplyImg,
                    cardView,
                    prefix1,
                    prefix2,
                    prefix3,
                    tvPinImg,
                    (title, message, result) -> showCustomAlertDialog(title, message, (JsResult) result)
            );
        }
    }

    // 显示自定义的对话框，用于确认操作
    private void showCustomAlertDialog(String title, String message, final JsResult result) {
        // 使用自定义的对话框布局
        LayoutInflater inflater = LayoutInflater.from(context);
        // The view is inflated without a parent because the dialog provides its own window.
        View dialogView = inflater.inflate(R.layout.dialog_custom, null);

        // 创建对话框构建器
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();
        Objects.requireNonNull(dialog.getWindow()).setDimAmount(0.5f); // 设置为半透明
        dialog.setCanceledOnTouchOutside(false); // 禁止以外触摸关闭

        if (dialog.getWindow() != null) {
            // A transparent window background leaves only the rounded drawable set on the layout
            // below visible, so the default dialog frame does not show outside the rounded
            // corners.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        FrameLayout layout = dialogView.findViewById(R.id.auth_dialog_custom_layout);
        // The background uses the shared static colour and radius, so changing DialogBg or
        // AlartRadius restyles dialogs built after the change.
        layout.setBackground(new SmoothRoundRectDrawable(DialogBg, AlartRadius));

        // 获取对话框中的文本视图
        TextView titleView = dialogView.findViewById(R.id.dialog_title);
        TextView messageView = dialogView.findViewById(R.id.dialog_message);
        TextView positiveButton = dialogView.findViewById(R.id.dialog_positive_button);
        TextView negativeButton = dialogView.findViewById(R.id.dialog_negative_button);
        LinearLayout buttonDivider = dialogView.findViewById(R.id.action_divider);

        // 设置标题和消息
        titleView.setText(title);
        messageView.setText(message);

        // 设置确定按钮的点击事件
        positiveButton.setText("确定");
        // If a JsResult was passed, it is confirmed before the dialog closes. This button is the
        // only way offered to respond, because taps outside the dialog are ignored and the
        // negative button is hidden.
        positiveButton.setOnClickListener(v -> {
            if (result != null) {
                result.confirm(); // 确认操作
            }
            dialog.dismiss(); // 关闭对话框
        });

        // The dialog has a single button, so the divider between the two actions is hidden as
        // well.
        buttonDivider.setVisibility(View.GONE);

        negativeButton.setVisibility(View.GONE);
        // 显示对话框
        dialog.show();
    }

    // 加载指示器视图持有者类，用于显示加载状态
    class LoadingViewHolder extends RecyclerView.ViewHolder {

        // 进度条
        ProgressBar loading_progress;
        ImageView loading_icon, loading_icon_bg;

        // 构造函数，初始化进度条
        public LoadingViewHolder(View itemView) {
            super(itemView);

            loading_icon_bg = itemView.findViewById(R.id.loading_icon_bg);
            loading_progress = itemView.findViewById(R.id.loading_progress);

            // The theme is read only when a holder is created, so a recycled holder keeps the
            // drawables of the mode that was active at its creation.
            boolean isDarkMode = MainActivity.isNightMode;

            if (isDarkMode) {
                loading_icon_bg.setImageResource(R.drawable.loading_icon_bg_dark);
                loading_progress.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.indeterminate_style_dark));
            }
            else {
                loading_icon_bg.setImageResource(R.drawable.loading_icon_bg);
                loading_progress.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.indeterminate_style));
            }
        }
    }

    class SystemBarBottomViewHolder extends RecyclerView.ViewHolder {
        LinearLayout systemBarsBottom;
        SystemBarBottomViewHolder(View itemView) {
            super(itemView);
            systemBarsBottom = itemView.findViewById(R.id.systemBarsBottom);
            // The padding is in pixels: the stored navigation bar height plus 10, leaving space
            // below the last card.
            systemBarsBottom.setPadding(0, MainActivity.navigationBarHeightOrigin + 10, 0, 0);
        }
    }

    /**
     * 设置Thread数据并插入到指定位置
     * @param sticky 置顶帖子
     * @param threads 普通帖子
     */
    public void setThreadData(List<Thread> sticky, List<Thread> threads) {
        // Placeholders are removed with per-item notifications before the list is cleared. The id
        // set is cleared with it, so ids from earlier data cannot block the new data.
        removeLoadingFooterIfExists();
        // 清除底栏（如果存在）
        removeBottomBarIfExists();

        threadList.clear();
        existingThreadIds.clear();

        // 首先处理置顶帖子
        if (sticky != null) {
            // Sticky threads are added first, so they lead the list. A thread in both lists keeps
            // its sticky position: sticky [5] and threads [5, 7] give [5, 7, "BOTTOM_BAR"].
            for (Thread thread : sticky) {
                if (!shouldFilterOut(thread) && !existingThreadIds.contains(thread.threadId)) {
                    existingThreadIds.add(thread.threadId);
                    threadList.add(thread);
                }
            }
        }

        if (threads != null) {
            for (Thread thread : threads) {
                if (!shouldFilterOut(thread) && !existingThreadIds.contains(thread.threadId)) {
                    existingThreadIds.add(thread.threadId);
                    threadList.add(thread);
                }
            }
        }

        // The bar is added even when no thread survives, so an empty result still has one row and
        // getItemCount() returns 1.
        ensureBottomBar();

        notifyDataSetChanged();
    }

    /**
     * 添加更多帖子数据
     */
    public void addMoreThreads(List<Thread> moreThreads) {
        // The placeholders and the bar come off first so the new threads follow the last real
        // thread; ensureBottomBar then puts the bar back at the end.
        removeLoadingFooterIfExists();
        removeBottomBarIfExists();

        // A null or empty page only moves the bar back to the end.
        if (moreThreads != null && !moreThreads.isEmpty()) {
            for (Thread thread : moreThreads) {
                // As in setThreadData, a thread already listed from an earlier page is skipped.
                if (!shouldFilterOut(thread) && !existingThreadIds.contains(thread.threadId)) { // 添加过滤条件
                    existingThreadIds.add(thread.threadId);
                    threadList.add(thread);
                }
            }
        }

        ensureBottomBar();
        notifyDataSetChanged();
    }

    /**
     * 确保列表末尾有底栏
     */
    private void ensureBottomBar() {
        // The bar is added only if the last entry is not already the bar, so repeated calls never
        // create two bars.
        if (threadList.isEmpty() ||
                !"BOTTOM_BAR".equals(threadList.get(threadList.size() - 1))) {
            threadList.add("BOTTOM_BAR");
        }
    }

    /**
     * 移除底栏（如果存在）
     */
    private void removeBottomBarIfExists() {
        // indexOf finds the first occurrence, so one bar is removed per call. No notification is
        // sent here because both callers end with notifyDataSetChanged.
        int bottomBarPosition = threadList.indexOf("BOTTOM_BAR");
        if (bottomBarPosition >= 0) {
            threadList.remove(bottomBarPosition);
        }
    }

    /**
     * 获取实际的项数量（排除末尾的底栏）
     */
    public int getRealItemCount() {
        // Only a bar in the last slot is excluded, and placeholders are still counted. [t1, t2,
        // "BOTTOM_BAR"] gives 2, but [t1, "BOTTOM_BAR", null] gives 3.
        int count = threadList.size();
        if (!threadList.isEmpty() &&
                "BOTTOM_BAR".equals(threadList.get(threadList.size() - 1))) {
            count--;
        }
        return count;
    }

    /**
     * 移除所有加载指示器
     */
    private void removeLoadingFooterIfExists() {
        // 移除所有加载指示器
        for (int i = threadList.indexOf(null); i != -1; i = threadList.indexOf(null)) {
            // Each removal shifts later indices, so the loop searches again from the start and
            // notifies each removal at its current index.
            threadList.remove(i);
            notifyItemRemoved(i);
        }
    }

}
