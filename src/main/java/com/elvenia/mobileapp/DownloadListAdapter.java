/*
 * Feeds a RecyclerView with download entries followed by one trailing "BOTTOM_BAR" string, which
 * becomes a spacer row the height of the navigation bar. setDownloadData and addMoreDownloads
 * reshape the list and keep that spacer last. getItemViewType tells the spacer apart from
 * DownloadItem rows, and DownloadViewHolder.bind renders status, progress, icon and background and
 * wires up taps. The open button launches a chooser for the finished file, using the manager's URI
 * and resolveMimeType. Tapping a row opens a manage dialog that pauses, resumes, cancels or
 * re-enqueues through ResumableDownloadManager, while a failed row raises a one-time failure
 * dialog guarded by a flag shared with DownloadManagerActivity.
 */
package com.elvenia.mobileapp;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.elvenia.mobileapp.download.ResumableDownloadManager;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class DownloadListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to inflate dialogs, format sizes, read the night-mode configuration and start the
     * chooser; the failure dialog is raised only when this is a DownloadManagerActivity.
     */
    private final Context  context;
    /**
     * Mixed list of DownloadItem entries plus the "BOTTOM_BAR" String sentinel, which the public
     * setters keep as the last element. The constructor stores the caller's list itself, so the
     * clear and addAll calls below change that same list object.
     */
    private List<Object> downloadList;
    private final ResumableDownloadManager downloadManager;
    /**
     * Ids whose failure dialog has already been requested. Because bind runs again on every scroll
     * or refresh, this keeps a failed item from asking again each time. It lives as long as this
     * adapter and is never cleared.
     */
    private final HashSet<Long> failedNotifiedIds = new HashSet<>();

    /**
     * View type numbers returned by getItemViewType and read back by onCreateViewHolder; any value
     * other than VIEW_TYPE_DOWNLOAD_ITEM gets the spacer layout.
     */
    private static final int VIEW_TYPE_DOWNLOAD_ITEM = 0;
    private static final int VIEW_TYPE_SYSTEM_BAR_BOTTOM = 1;

    public DownloadListAdapter(List<Object> downloadList, ResumableDownloadManager downloadManager, Context context) {
        this.downloadList = downloadList;
        this.downloadManager = downloadManager;
        this.context = context;
    }

    /**
     * Replaces all content. With null or empty input the list ends up holding only the sentinel,
     * so getItemCount returns 1 and the spacer still shows. Whole-set notification makes every
     * visible row rebind.
     */
    public void setDownloadData(List<DownloadItem> downloadedItems) {
        downloadList.clear();
        if (downloadedItems != null && !downloadedItems.isEmpty()) {
            downloadList.addAll(downloadedItems);
        }
        ensureBottomBar();
        notifyDataSetChanged();
    }

    /**
     * The sentinel is removed first so new items land before it rather than after it; for example
     * [a, b, BOTTOM_BAR] plus [c] becomes [a, b, c, BOTTOM_BAR].
     */
    public void addMoreDownloads(List<DownloadItem> moreItems) {
        removeBottomBarIfExists();
        if (moreItems != null && !moreItems.isEmpty()) {
            downloadList.addAll(moreItems);
        }
        ensureBottomBar();
        notifyDataSetChanged();
    }

    /**
     * Only the last element is inspected, so a sentinel sitting elsewhere would not stop another
     * one from being appended; the callers keep it last so that this check is enough.
     */
    private void ensureBottomBar() {
        // Avoid duplicating bottom bar placeholder if already present
        if (!downloadList.isEmpty() && "BOTTOM_BAR".equals(downloadList.get(downloadList.size() - 1))) {
            return;
        }
        downloadList.add("BOTTOM_BAR");
    }

    private void removeBottomBarIfExists() {
        // indexOf compares with equals, so any String with the same text matches, and only the
        // first match is removed.
        int idx = downloadList.indexOf("BOTTOM_BAR");
        if (idx >= 0) {
            downloadList.remove(idx);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Both this sentinel test and the cast in onBindViewHolder assume that every element that
        // is not the sentinel is a DownloadItem.
        Object item = downloadList.get(position);
        if (item instanceof String && "BOTTOM_BAR".equals(item)) {
            return VIEW_TYPE_SYSTEM_BAR_BOTTOM;
        }
        return VIEW_TYPE_DOWNLOAD_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_DOWNLOAD_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_item, parent, false);
            return new DownloadViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_systembar_bottom, parent, false);
            return new SystemBarBottomViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Spacer rows carry no data, so only download rows are bound; the spacer's padding is
        // fixed once, in its holder constructor.
        if (getItemViewType(position) == VIEW_TYPE_DOWNLOAD_ITEM) {
            DownloadItem item = (DownloadItem) downloadList.get(position);
            DownloadViewHolder downloadViewHolder = (DownloadViewHolder) holder;
            downloadViewHolder.bind(item);
        }
    }

    @Override
    public int getItemCount() {
        return downloadList.size();
    }

    // ViewHolder for DownloadItem
    public class DownloadViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder. Because RecyclerView reuses holders across
         * positions, bind must reset every visibility and text it changes.
         */
        TextView titleTextView;
        TextView statusTextView;
        TextView progressTextView;
        ImageView fileBigIcon;
        TextView openBtn;
        ProgressBar progressBar;

        public DownloadViewHolder(View itemView) {
            super(itemView);
            //初始化视图组件
            titleTextView = itemView.findViewById(R.id.download_title);
            statusTextView = itemView.findViewById(R.id.download_status);
            progressTextView = itemView.findViewById(R.id.download_progress);
            fileBigIcon = itemView.findViewById(R.id.fileBigIcon);
            openBtn = itemView.findViewById(R.id.open_btn);
            progressBar = itemView.findViewById(R.id.progressBar);
        }

        /**
         * Runs for each position, including on recycled holders, so it first restores the default
         * state (progress shown, open button hidden) before the status switch changes it. Without
         * that reset, a finished row's hidden progress bar could carry over to a running row.
         */
        public void bind(DownloadItem item) {
            //UI数据绑定
            titleTextView.setText(item.title);

            // 1. 处理状态
            progressBar.setVisibility(View.VISIBLE); // 默认显示进度条
            progressTextView.setVisibility(View.VISIBLE);
            openBtn.setVisibility(View.GONE);       // 默认隐藏按钮
            String statusText = "";

            // A status outside these five cases leaves the status text empty and keeps the default
            // visibilities. Failed rows keep the progress bar but hide the progress text.
            switch (item.status) {
                case DownloadManager.STATUS_RUNNING:
                    statusText = "下载中";
                    break;

                case DownloadManager.STATUS_SUCCESSFUL:
                    statusText = "已完成";
                    openBtn.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    progressTextView.setVisibility(View.GONE);
                    break;
                case DownloadManager.STATUS_FAILED:
                    statusText = "失败";
                    progressTextView.setVisibility(View.GONE);
                    // The dialog is triggered from binding, so it appears the first time a failed
                    // row is drawn. The id is recorded before the call, so a later rebind does not
                    // ask again, even when showDownloadFailDialog returned early because another
                    // alert was already open.
                    if (context instanceof DownloadManagerActivity && !failedNotifiedIds.contains(item.id)) {
                        failedNotifiedIds.add(item.id);
                        showDownloadFailDialog(item.title, item.uri);
                    }
                    break;
                case DownloadManager.STATUS_PAUSED:
                    statusText = "暂停";
                    break;
                case DownloadManager.STATUS_PENDING:
                    statusText = "等待中";
                    break;
            }
            statusTextView.setText(statusText);

            // 2. 处理进度文字和进度条本身
            if (item.totalSize > 0) {
                // 总大小已知，显示具体百分比
                int percentage = (int) (item.downloadedSize * 100 / item.totalSize);
                // The percentage is integer division after scaling by 100: for example, 512 of
                // 2048 bytes gives 51200 / 2048 = 25. The totalSize > 0 test above keeps the
                // divisor from being zero.
                progressTextView.setText("进度:" + percentage + "%");
                progressBar.setIndeterminate(false); // 关闭不确定模式
                progressBar.setProgress(percentage);
            } else {
                // 总大小未知（如分块传输），显示已下载大小
                String downloadedSizeFormatted = Formatter.formatFileSize(context, item.downloadedSize);
                // With no known total, the text shows the downloaded amount as formatted by
                // Formatter.formatFileSize, and the bar switches to indeterminate mode instead of
                // showing a value.
                progressTextView.setText("已下载: " + downloadedSizeFormatted);
                progressBar.setIndeterminate(true); // 开启不确定模式，让动画动起来
            }

            // 图标逻辑
            int nightModeFlags = context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            // Only the night bit of uiMode is kept. The undefined case falls to default and uses
            // the same light icons and drawable as UI_MODE_NIGHT_NO. The suffix tests are case
            // sensitive, so titles ending in ".APK" or ".xapk" get the generic file icon.
            switch (nightModeFlags) {
                case android.content.res.Configuration.UI_MODE_NIGHT_YES:
                    if (item.title.endsWith(".apk") || item.title.endsWith(".apks")) {
                        fileBigIcon.setImageResource(R.drawable.apk_file_icon_dark);
                    } else if (item.title.endsWith(".rpk")) {
                        fileBigIcon.setImageResource(R.drawable.rpk_file_icon_dark);
                    } else {
                        fileBigIcon.setImageResource(R.drawable.file_icon_dark);
                    }
                    progressBar.setProgressDrawable(context.getDrawable(R.drawable.progress_background_dark));
                    break;
                case android.content.res.Configuration.UI_MODE_NIGHT_NO:
                    if (item.title.endsWith(".apk") || item.title.endsWith(".apks")) {
                        fileBigIcon.setImageResource(R.drawable.apk_file_icon);
                    } else if (item.title.endsWith(".rpk")) {
                        fileBigIcon.setImageResource(R.drawable.rpk_file_icon);
                    } else {
                        fileBigIcon.setImageResource(R.drawable.file_icon);
                    }
                    progressBar.setProgressDrawable(context.getDrawable(R.drawable.progress_background));
                    break;
                default:
                    if (item.title.endsWith(".apk") || item.title.endsWith(".apks")) {
                        fileBigIcon.setImageResource(R.drawable.apk_file_icon);
                    } else if (item.title.endsWith(".rpk")) {
                        fileBigIcon.setImageResource(R.drawable.rpk_file_icon);
                    } else {
                        fileBigIcon.setImageResource(R.drawable.file_icon);
                    }
                    progressBar.setProgressDrawable(context.getDrawable(R.drawable.progress_background));
                    break;
            }

            // The card background is rebuilt on every bind from DownloadManagerActivity's shared
            // colour and radius.
            itemView.setBackground(new SmoothRoundRectDrawable(DownloadManagerActivity.DialogBg, DownloadManagerActivity.CardRadius) );

            // Open file logic
            openBtn.setOnClickListener(v -> {
                // The listener captures this bind's item and reads its status when tapped; an item
                // that has not finished only gets a toast.
                if (item.status == DownloadManager.STATUS_SUCCESSFUL) {
                    // The URI comes from the download manager by id, not from item.localUri. A
                    // null result produces the "cannot find file" toast.
                    Uri fileUri = downloadManager.getFileUri(item.id);

                    if (fileUri != null) {
                        // 尝试构造一个 ACTION_VIEW 的 Intent 来打开文件
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        // 设置 Intent 的数据和 MIME 类型
                        // MIME 类型是关键，如果类型不对，系统可能不知道用什么应用打开
                        intent.setDataAndType(fileUri, resolveMimeType(item.title));

                        // 添加权限，以便接收应用程序可以读取文件
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // Any exception while starting the chooser, for example when no activity
                        // can handle the type, is caught and reported with a toast.
                        try {
                            // 通过选择器启动 Activity
                            Intent chooser = Intent.createChooser(intent, "选择一个应用以打开文件");
                            context.startActivity(chooser);
                        } catch (Exception e) {
                            // 启动失败时显示一个友好的提示
                            MiuiToastKt.showExtToast("无法打开文件", 5000);
                        }
                    } else {
                        MiuiToastKt.showExtToast("无法找到文件", 5000);
                    }
                } else {
                    MiuiToastKt.showExtToast("下载未完成", 5000);
                }
            });

            // Every row, whatever its status, opens the manage dialog built by
            // showCustomAlertDialog.
            itemView.setOnClickListener(v -> {
                showCustomAlertDialog(item); // 直接调用管理对话框
            });
        }
    }

    // ViewHolder for "BOTTOM_BAR" item
    public static class SystemBarBottomViewHolder extends RecyclerView.ViewHolder {
        LinearLayout systemBarsBottom;

        /**
         * This spacer row sits at the end of the list; its top padding equals
         * MainActivity.navigationBarHeightOrigin, leaving a gap that height below the last
         * download.
         */
        public SystemBarBottomViewHolder(View itemView) {
            super(itemView);
            // R.layout.item_systembar_bottom 布局中 id 为 systemBarsBottom 的 LinearLayout
            systemBarsBottom = itemView.findViewById(R.id.systemBarsBottom);
            // 按导航栏高度设置顶部内边距
            systemBarsBottom.setPadding(0, MainActivity.navigationBarHeightOrigin, 0, 0);
        }
    }

    /**
     * Shows a single-button failure notice; url affects only the message text.
     */
    public void showDownloadFailDialog(String title, String url) {

        // The shared flag keeps a second fail dialog from stacking on one already open; it is
        // cleared however the dialog closes.
        if (DownloadManagerActivity.isAlartShowing) return;
        DownloadManagerActivity.isAlartShowing = true;


        // Titles longer than 12 characters are cut to their first 12 plus "...", so a 20-character
        // name becomes 15 characters before the failure suffix is appended.
        if (title.length() > 12) {
            //限制字数
            title = title.substring(0, 12) + "...";
        }

        //获取自定义布局视图
        View dialog_custom = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialog_custom);
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(d -> DownloadManagerActivity.isAlartShowing = false);

        Objects.requireNonNull(dialog.getWindow()).setDimAmount(0.5f);
        // The transparent window background makes the rounded SmoothRoundRectDrawable on the
        // custom layout the visible shape of the dialog.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        FrameLayout customLayout = dialog_custom.findViewById(R.id.auth_dialog_custom_layout);
        customLayout.setBackground(new SmoothRoundRectDrawable(DownloadManagerActivity.DialogBg, DownloadManagerActivity.AlartRadius));

        // 获取布局中的视图
        TextView dialog_title = dialog_custom.findViewById(R.id.dialog_title);
        TextView dialog_message = dialog_custom.findViewById(R.id.dialog_message);
        TextView dialog_positive_button = dialog_custom.findViewById(R.id.dialog_positive_button);
        TextView dialog_negative_button = dialog_custom.findViewById(R.id.dialog_negative_button);
        LinearLayout action_divider = dialog_custom.findViewById(R.id.action_divider);

        dialog_title.setText(title + " 下载失败");

        // Links under the forum prefix checked here get a hint about missing permission (replying
        // to or liking the post first); any other url, or a null one, gets a generic
        // check-your-network message.
        if (url != null && url.startsWith("https://www.sample-forum.example/")) {
            dialog_message.setText("如果您正在下载的是站内资源，\n可能是因为您的操作没有足够的权限！\n如果您正在下载帖子内的附件，请先在帖子内友好的回复或点赞");
        } else {
            dialog_message.setText("下载失败，请检查网络连接后重试");
        }

        dialog_positive_button.setText("我知道了");
        dialog_positive_button.setOnClickListener(v -> {
            DownloadManagerActivity.isAlartShowing = false;
            dialog.dismiss();
        });

        // The divider and negative button are hidden because this notice has only the acknowledge
        // action.
        action_divider.setVisibility(View.GONE); // 隐藏分隔线
        dialog_negative_button.setVisibility(View.GONE);

        dialog.show();
    }

    /**
     * The labels depend on status: running or pending offers pause, paused offers resume,
     * successful offers only remove, and failed or any other status offers redownload. Each
     * two-button set has cancel as its second label.
     */
    private void showCustomAlertDialog(DownloadItem item) {
        // 1. 根据下载状态决定按钮逻辑
        final String[] actions;
        if (item.status == DownloadManager.STATUS_RUNNING || item.status == DownloadManager.STATUS_PENDING) {
            actions = new String[]{"暂停", "取消下载"};
        } else if (item.status == DownloadManager.STATUS_PAUSED) {
            actions = new String[]{"继续下载", "取消下载"};
        } else if (item.status == DownloadManager.STATUS_SUCCESSFUL) {
            actions = new String[]{"删除任务"};
        } else { // 失败或其他状态
            actions = new String[]{"重新下载", "取消下载"};
        }

        View dialogView = LayoutInflater.from(context).inflate(R.layout.download_dialog_custom, null);
        AlertDialog dialog = new AlertDialog.Builder(context).setView(dialogView).create();
        Objects.requireNonNull(dialog.getWindow()).setDimAmount(0.5f);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        FrameLayout customLayout = dialogView.findViewById(R.id.auth_dialog_custom_layout);
        customLayout.setBackground(new SmoothRoundRectDrawable(DownloadManagerActivity.DialogBg, DownloadManagerActivity.AlartRadius));

        TextView dialog_title = dialogView.findViewById(R.id.dialog_title);
        TextView dialog_message = dialogView.findViewById(R.id.dialog_message);
        TextView dialog_message2 = dialogView.findViewById(R.id.dialog_message2);
        TextView dialog_positive_button = dialogView.findViewById(R.id.dialog_positive_button);
        TextView dialog_negative_button = dialogView.findViewById(R.id.dialog_negative_button);
        LinearLayout action_divider = dialogView.findViewById(R.id.action_divider);
        ImageView downloaded_file_icon = dialogView.findViewById(R.id.downloaded_file_icon);
        // The icon theme here follows the DownloadManagerActivity.isNightMode flag, while bind
        // reads the configuration's uiMode directly.
        if (DownloadManagerActivity.isNightMode){
            downloaded_file_icon.setImageResource(R.drawable.downloaded_file_dark);
        }else{
            downloaded_file_icon.setImageResource(R.drawable.downloaded_file);
        }

        dialog_message.setText(item.title);
        dialog_title.setText("管理下载内容");

        // The size line appears only for successful items that have a localUri, which is treated
        // as a file path. If that path no longer exists, the line says the original file was
        // deleted. For other statuses, dialog_message2 keeps its layout visibility.
        if (item.status == DownloadManager.STATUS_SUCCESSFUL && item.localUri != null) {
            File localFile = new File(item.localUri);
            if(localFile.exists()) {
                long fileLength = localFile.length();
                String formatFileLength = Formatter.formatFileSize(context, fileLength);
                dialog_message2.setVisibility(View.VISIBLE);
                dialog_message2.setText(formatFileLength);
            }else{
                dialog_message2.setVisibility(View.VISIBLE);
                dialog_message2.setText("原文件已被删除");
            }
        }

        // 3. 设置按钮和点击事件
        dialog_positive_button.setText(actions[0]);
        // Dispatch is by the label text in actions[0], so a label renamed above must also be
        // renamed in these cases. Every branch ends by dismissing the dialog.
        dialog_positive_button.setOnClickListener(v -> {

            switch (actions[0]) {
                case "暂停":
                    downloadManager.pause(item.id);
                    MiuiToastKt.showExtToast("已暂停下载", 3000);
                    break;
                case "继续下载":
                    downloadManager.resume(item.id);
                    MiuiToastKt.showExtToast("继续下载中", 3000);
                    break;
                case "取消下载":
                case "删除任务":
                    downloadManager.cancel(item.id);
                    MiuiToastKt.showExtToast("任务已移除", 3000);
                    break;
                case "重新下载":
                    // 先取消旧的，再重新入队一个新的
                    downloadManager.cancel(item.id);
                    // The new request reuses the original uri, title and headers, with an empty
                    // map substituted when headers is null.
                    downloadManager.enqueue(item.uri, item.title,
                            item.headers != null ? item.headers : Collections.emptyMap());
                    MiuiToastKt.showExtToast("已重新开始下载", 3000);
                    break;
            }
            dialog.dismiss();
        });

        // The negative button acts only when its label is cancel, which every two-action set above
        // has; either way the dialog closes.
        if (actions.length > 1) {
            action_divider.setVisibility(View.VISIBLE);
            dialog_negative_button.setVisibility(View.VISIBLE);
            dialog_negative_button.setText(actions[1]);
            dialog_negative_button.setOnClickListener(v -> {
                if ("取消下载".equals(actions[1])) {
                    downloadManager.cancel(item.id);
                    MiuiToastKt.showExtToast("任务已移除", 3000);
                }
                dialog.dismiss();
            });
        } else {
            action_divider.setVisibility(View.GONE);
            dialog_negative_button.setVisibility(View.GONE);
        }

        dialog.show();


    }

    /**
     * Maps the lowercased suffix of the file name to a MIME type for the view intent, tested in
     * the order below. For example, "Report.PDF" becomes "report.pdf" and returns application/pdf.
     * Both .apks and .xapk are reported as the Android package type.
     */
    private String resolveMimeType(String title) {
        if (title == null) return "*/*";
        String lower = title.toLowerCase();
        // Android package formats
        if (lower.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (lower.endsWith(".apks")) return "application/vnd.android.package-archive"; // split APKs container
        if (lower.endsWith(".xapk")) return "application/vnd.android.package-archive"; // XAPK bundle format
        // Common text/document formats
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".doc")) return "application/msword";
        if (lower.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (lower.endsWith(".xls")) return "application/vnd.ms-excel";
        if (lower.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (lower.endsWith(".ppt")) return "application/vnd.ms-powerpoint";
        if (lower.endsWith(".pptx")) return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        if (lower.endsWith(".txt")) return "text/plain";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        // Music & multimedia
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".aac")) return "audio/aac";
        if (lower.endsWith(".flac")) return "audio/flac";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".mkv")) return "video/x-matroska";
        if (lower.endsWith(".mov")) return "video/quicktime";
        if (lower.endsWith(".avi")) return "video/x-msvideo";
        // Images
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".webp")) return "image/webp";
        // Compression
        if (lower.endsWith(".zip")) return "application/zip";
        if (lower.endsWith(".rar")) return "application/vnd.rar";
        if (lower.endsWith(".7z")) return "application/x-7z-compressed";
        if (lower.endsWith(".tar")) return "application/x-tar";
        if (lower.endsWith(".gz") || lower.endsWith(".tgz")) return "application/gzip";
        // Fallback using URL extension
        String ext = MimeTypeMap.getFileExtensionFromUrl(title);
        if (ext != null) {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (type != null) return type;
        }
        // Unknown type
        return "*/*";
    }

}
