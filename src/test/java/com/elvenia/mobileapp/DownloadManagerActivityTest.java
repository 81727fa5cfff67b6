/*
 * Exercises the download screen and the resumable download engine under Robolectric, against a
 * local forum server shared by the whole class. Each test starts from a fresh engine singleton,
 * queues tasks directly or through a browser's download listener or link handler, and then polls
 * the engine's snapshot and the laid-out list rows with waitFor until the background download
 * threads reach the state under test. holdFirstProgress parks the download thread on a latch, so
 * that running and paused cards and dialogs can be inspected before release lets the thread go on.
 */
package com.elvenia.mobileapp;

import static com.elvenia.mobileapp.TestUtil.texts;
import static com.elvenia.mobileapp.TestUtil.viewWithText;
import static com.elvenia.mobileapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.elvenia.mobileapp.TestUtil.latestDialog;
import static com.elvenia.mobileapp.TestUtil.request;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.elvenia.mobileapp.download.ResumableDownloadManager;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerActivityTest {
    /**
     * One server serves every test in the class; tests that assert on its request log clear it
     * first.
     */
    @ClassRule
    public static ForumServerRule server = new ForumServerRule();
    /**
     * In these tests SAMPLE and APK end SUCCESSFUL and SECRET ends FAILED; SAMPLE's 200118 bytes
     * are the divisor of the percent checks below.
     */
    static final String SAMPLE = "https://www.board.example/files/sample.zip";
    static final String APK = "https://www.board.example/files/app-2.apk";
    static final String SECRET = "https://www.sample-forum.example/attachments/secret.zip";
    /**
     * Reassigned in setUp, so each test talks to the engine it created.
     */
    ResumableDownloadManager manager;

    @Before
    public void setUp() throws Exception {
        // a new engine for each test, as after a start of the app
        Field instance = ResumableDownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = ResumableDownloadManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Linear search by URL that returns the first match, or null once the task has been cancelled
     * or deleted.
     */
    DownloadItem task(String url) {
        for (DownloadItem item : manager.getSnapshot()) {
            if (item.uri.equals(url)) return item;
        }
        return null;
    }

    /**
     * Null-safe, so waitFor can poll it before the task exists.
     */
    boolean hasStatus(String url, int status) {
        DownloadItem item = task(url);
        return item != null && item.status == status;
    }

    /**
     * JUnit builds a new test instance per test method, so every test gets an unreleased latch and
     * a cleared flag.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final AtomicBoolean held = new AtomicBoolean();

    /** Holds the download thread at its first progress report (after the screen's listener) until release. */
    void holdFirstProgress() {
        manager.addListener(items -> {
            for (DownloadItem item : items) {
                // compareAndSet lets only the first running report with bytes already written
                // block; later reports and other tasks pass straight through.
                if (item.status == DownloadManager.STATUS_RUNNING && item.downloadedSize > 0 && held.compareAndSet(false, true)) {
                    try {
                        // The timeout bounds the wait at 10 seconds when a test never calls
                        // release; the await result is ignored, so the thread then resumes anyway.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    /**
     * setup() drives the activity through create, start and resume, so its listener is registered
     * before the test queues work.
     */
    static DownloadManagerActivity openScreen() {
        return Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
    }

    /** The task cards the screen's list shows, after a layout pass. */
    static List<View> rows(DownloadManagerActivity screen) {
        RecyclerView list = screen.findViewById(R.id.download_recycler_view);
        // An explicit measure and layout make the RecyclerView create child views for its current
        // items; 4000 px of height keeps all of a test's few cards on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children that contain a download_title view count as task cards.
            if (list.getChildAt(i).findViewById(R.id.download_title) != null) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static View row(DownloadManagerActivity screen, String title) {
        for (View row : rows(screen)) {
            // viewWithText searches the whole card, so a title matches wherever it appears in the
            // row.
            if (viewWithText(row, title) != null) return row;
        }
        return null;
    }

    static void click(View root, String text) {
        viewWithText(root, text).performClick();
    }

    /** The screen a browser started, checked to be the download screen, showing the task. */
    void assertScreenOpenedWith(Activity browser, String title) throws InterruptedException {
        // getNextStartedActivity consumes the recorded intent, so each started screen can be
        // checked only once.
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertEquals(DownloadManagerActivity.class.getName(), started.getComponent().getClassName());
        // Building from the started intent runs the screen with whatever extras the browser
        // passed.
        DownloadManagerActivity screen = Robolectric.buildActivity(DownloadManagerActivity.class, started).setup().get();
        waitFor(() -> row(screen, title) != null);
    }

    @Test
    public void siteBrowserQueuesFromItsDownloadListenerAndAttachmentLinksWithItsCredentials() throws Exception {
        // Stored credentials and per-host cookies; the assertions below expect Basic auth from the
        // user name and password, and the cookie whose host matches each download URL.
        RuntimeEnvironment.getApplication().getSharedPreferences("auth_prefs", 0).edit().putString("username", "alice").putString("password", "pw").commit();
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", 0).edit().putString("userId", "/members/alice.7/").commit();
        CookieManager.getInstance().setCookie("https://www.board.example/", "sid=b1");
        CookieManager.getInstance().setCookie("https://www.elvenia.cn/", "sid=e2");
        WebViewActivity browser = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", "https://www.elvenia.cn/threads/1/")).setup().get();
        WebView webView = browser.findViewById(R.id.activity_main_webview);
        String userAgent = webView.getSettings().getUserAgentString();
        assertTrue(userAgent.contains("ElveNia-Android-App/"));
        // Cleared after the browser's own page load, so the final request list holds only the two
        // downloads.
        server.server.clearRequests();

        // the page's download: named by its Content-Disposition
        shadowOf(webView).getDownloadListener().onDownloadStart(SAMPLE, userAgent, "attachment; filename=\"board sample.zip\"", "application/zip", 200118);
        assertScreenOpenedWith(browser, "board sample.zip");
        waitFor(() -> hasStatus(SAMPLE, DownloadManager.STATUS_SUCCESSFUL));
        // Map equality means the headers are exactly these three: the page download carries no
        // Referer.
        assertEquals(Map.of("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:pw".getBytes()),
                "cookie", "sid=b1", "User-Agent", userAgent), task(SAMPLE).headers);

        // an attachment link on the site, while logged in
        String attachment = "https://www.elvenia.cn/attachments/notes.txt";
        // A true result means the WebView does not load the attachment itself; the screen queues
        // it instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(attachment)));
        assertScreenOpenedWith(browser, "notes.txt");
        waitFor(() -> hasStatus(attachment, DownloadManager.STATUS_SUCCESSFUL));
        // sid=e2 was set for the forum host, not for the board host, so this proves the cookie is
        // chosen by URL.
        assertEquals("sid=e2", task(attachment).headers.get("cookie"));
        // Order matters: the board file is fetched before the attachment.
        assertEquals(List.of("GET www.board.example /files/sample.zip", "GET www.elvenia.cn /attachments/notes.txt"), server.server.requests());
    }

    @Test
    public void thirdPartyBrowserQueuesOnlyWhenAllowed() throws Exception {
        String page = "https://www.community.example/events/";
        ThirdPartWebViewActivity browser = Robolectric.buildActivity(ThirdPartWebViewActivity.class, new Intent().putExtra("url", page)).setup().get();
        WebView webView = browser.findViewById(R.id.activity_main_webview);
        String url = "https://www.sample-forum.example/attachments/public.zip";
        // An RFC 5987 filename* value; the dialog and the card title are asserted to show the
        // decoded name.
        String disposition = "attachment; filename*=UTF-8''%E8%B5%84%E6%96%99.zip";

        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", disposition, "application/zip", 2118);
        // The consent dialog lists its title, question and the deny and allow buttons, in that
        // order.
        assertEquals(List.of("下载管理", "是否允许三方页面下载“资料.zip”？", "拒绝", "允许"), texts(latestDialog()));
        click(latestDialog(), "拒绝");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Denying starts no screen and queues no task.
        assertNull(shadowOf(browser).getNextStartedActivity());
        assertTrue(manager.getSnapshot().isEmpty());

        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", disposition, "application/zip", 2118);
        click(latestDialog(), "允许");
        assertScreenOpenedWith(browser, "资料.zip");
        waitFor(() -> hasStatus(url, DownloadManager.STATUS_SUCCESSFUL));
        // Third-party downloads carry the page URL as Referer, and the browser's user agent as
        // well.
        assertEquals(page, task(url).headers.get("Referer"));
        assertEquals(webView.getSettings().getUserAgentString(), task(url).headers.get("User-Agent"));
    }

    @Test
    public void screenShowsEachTaskLiveWithItsIconStatusAndProgress() throws Exception {
        DownloadManagerActivity screen = openScreen();
        manager.enqueue(APK, "app-2.apk", Map.of());
        waitFor(() -> hasStatus(APK, DownloadManager.STATUS_SUCCESSFUL));
        // The APK and SECRET tasks finish before the hold is installed, so only SAMPLE's first
        // progress report blocks.
        manager.enqueue(SECRET, "secret.zip", Map.of());
        waitFor(() -> hasStatus(SECRET, DownloadManager.STATUS_FAILED));
        holdFirstProgress();
        manager.enqueue(SAMPLE, "sample.zip", Map.of());

        // held while downloading: the card shows the progress so far
        waitFor(held::get);
        View running = row(screen, "sample.zip");
        // Computed as the card does, multiplying before the division: 100059 bytes gives 100059 *
        // 100 / 200118 = 50.
        long percent = task(SAMPLE).downloadedSize * 100 / 200118;
        assertEquals(List.of("sample.zip", "下载中", "进度:" + percent + "%"), texts(running));
        assertEquals(percent, ((ProgressBar) running.findViewById(R.id.progressBar)).getProgress());
        // Releasing lets the thread finish; the card then switches to the finished label.
        release.countDown();
        waitFor(() -> viewWithText(row(screen, "sample.zip"), "已完成") != null);

        assertEquals(List.of("app-2.apk", "已完成", "打开"), texts(row(screen, "app-2.apk")));
        // A failed card shows only its title and status, with no progress and no open button.
        assertEquals(List.of("secret.zip", "失败"), texts(row(screen, "secret.zip")));
        assertEquals(List.of("sample.zip", "已完成", "打开"), texts(row(screen, "sample.zip")));
        // APK files get their own icon, and other files the generic one.
        assertEquals(R.drawable.apk_file_icon, icon(row(screen, "app-2.apk")));
        assertEquals(R.drawable.file_icon, icon(row(screen, "sample.zip")));
    }

    static int icon(View row) {
        // Robolectric's shadow drawable reports the resource id the drawable was inflated from.
        return shadowOf(((ImageView) row.findViewById(R.id.fileBigIcon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openDownloadsFolderStartsTheFileManagerChooser() {
        DownloadManagerActivity screen = openScreen();
        screen.findViewById(R.id.openDownload).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("选择一个文件管理器", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.android.externalstorage.documents/document/primary:Download", view.getData().toString());
        assertEquals("vnd.android.document/directory", view.getType());
    }

    @Test
    public void manageDialogOffersWhatEachStateAllows() throws Exception {
        // Headers given at enqueue are kept, and a re-download must carry them to its new task.
        manager.enqueue(SECRET, "secret.zip", Map.of("cookie", "a=1"));
        waitFor(() -> hasStatus(SECRET, DownloadManager.STATUS_FAILED));
        DownloadManagerActivity screen = openScreen();
        // A failed task makes the screen open its failure dialog; it is dismissed first so that
        // row clicks open the manage dialog.
        waitFor(() -> rows(screen).size() == 1 && ShadowDialog.getLatestDialog() != null);
        click(latestDialog(), "我知道了");
        holdFirstProgress();
        manager.enqueue(SAMPLE, "sample.zip", Map.of());
        waitFor(held::get);

        // running: pause
        row(screen, "sample.zip").performClick();
        assertEquals(List.of("管理下载内容", "sample.zip", "取消下载", "暂停"), texts(latestDialog()));
        click(latestDialog(), "暂停");
        // Released only after the pause, so the held thread resumes and the task still reports
        // PAUSED.
        release.countDown();
        assertEquals("已暂停下载", ShadowToast.getTextOfLatestToast());
        assertTrue(hasStatus(SAMPLE, DownloadManager.STATUS_PAUSED));

        // failed: download again, then cancel the new task
        row(screen, "secret.zip").performClick();
        assertEquals(List.of("管理下载内容", "secret.zip", "取消下载", "重新下载"), texts(latestDialog()));
        // Re-downloading replaces the task with a new id for the same URL, so the wait checks the
        // id change rather than the FAILED status alone.
        long oldId = task(SECRET).id;
        click(latestDialog(), "重新下载");
        assertEquals("已重新开始下载", ShadowToast.getTextOfLatestToast());
        waitFor(() -> hasStatus(SECRET, DownloadManager.STATUS_FAILED) && task(SECRET).id != oldId);
        assertEquals("a=1", task(SECRET).headers.get("cookie"));
        row(screen, "secret.zip").performClick();
        // Cancelling removes the task entirely, rather than marking it cancelled.
        click(latestDialog(), "取消下载");
        assertEquals("任务已移除", ShadowToast.getTextOfLatestToast());
        assertNull(task(SECRET));

        // paused: its progress stays in view; continue
        waitFor(() -> rows(screen).size() == 1);
        // A paused card keeps its progress line, computed the same way as above.
        assertEquals(List.of("sample.zip", "暂停", "进度:" + task(SAMPLE).downloadedSize * 100 / 200118 + "%"), texts(row(screen, "sample.zip")));
        row(screen, "sample.zip").performClick();
        assertEquals(List.of("管理下载内容", "sample.zip", "取消下载", "继续下载"), texts(latestDialog()));
        click(latestDialog(), "继续下载");
        assertEquals("继续下载中", ShadowToast.getTextOfLatestToast());
        waitFor(() -> viewWithText(row(screen, "sample.zip"), "已完成") != null);

        // finished: its size, delete
        row(screen, "sample.zip").performClick();
        // A finished task's dialog shows the size in place of cancel: 200118 bytes is formatted as
        // 200 kB.
        assertEquals(List.of("管理下载内容", "sample.zip", "200 kB", "删除任务"), texts(latestDialog()));
        click(latestDialog(), "删除任务");
        assertEquals("任务已移除", ShadowToast.getTextOfLatestToast());
        assertTrue(manager.getSnapshot().isEmpty());
        // Deleting empties both the engine's snapshot and, after a refresh, the list.
        waitFor(() -> rows(screen).isEmpty());
    }

    @Test
    public void finishedFileOpensInTheChooserWithItsTypeUnlessItIsGone() throws Exception {
        manager.enqueue(APK, "app-2.apk", Map.of());
        waitFor(() -> hasStatus(APK, DownloadManager.STATUS_SUCCESSFUL));
        DownloadManagerActivity screen = openScreen();
        View open = row(screen, "app-2.apk").findViewById(R.id.open_btn);
        open.performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals("选择一个应用以打开文件", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content", view.getData().getScheme());
        try (Cursor file = screen.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("app-2.apk", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4314, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }

        // localUri is a plain file path here; deleting it makes the next open fail with a toast
        // instead of a chooser.
        new java.io.File(task(APK).localUri).delete();
        open.performClick();
        assertEquals("无法找到文件", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void failedTaskShowsItsDialogOnceWithTheReasonForItsSite() throws Exception {
        // Both tasks are queued before the screen opens, so the first dialog reports the failure
        // that is already there.
        manager.enqueue(SAMPLE, "sample.zip", Map.of());
        manager.enqueue(SECRET, "secret.zip", Map.of());
        DownloadManagerActivity screen = openScreen();
        waitFor(() -> rows(screen).size() == 2 && ShadowDialog.getLatestDialog() != null);
        // The failure on SECRET's host gets the permission hint in its message.
        assertEquals(List.of("secret.zip 下载失败", "如果您正在下载的是站内资源，\n可能是因为您的操作没有足够的权限！\n如果您正在下载帖子内的附件，请先在帖子内友好的回复或点赞", "我知道了"),
                texts(latestDialog()));
        Dialog first = ShadowDialog.getLatestDialog();
        // closed with Back: not shown again as the list refreshes
        first.onBackPressed();
        waitFor(() -> hasStatus(SAMPLE, DownloadManager.STATUS_SUCCESSFUL));
        waitFor(() -> viewWithText(row(screen, "sample.zip"), "已完成") != null);
        assertEquals(first, ShadowDialog.getLatestDialog());

        // a failure elsewhere tells of the network
        String missing = "https://www.board.example/files/missing.zip";
        manager.enqueue(missing, "missing.zip", Map.of());
        // Waits for a new dialog object, not just any dialog, since the first one is still the
        // latest.
        waitFor(() -> rows(screen).size() == 3 && ShadowDialog.getLatestDialog() != first);
        assertEquals(List.of("missing.zip 下载失败", "下载失败，请检查网络连接后重试", "我知道了"), texts(latestDialog()));
    }
}
