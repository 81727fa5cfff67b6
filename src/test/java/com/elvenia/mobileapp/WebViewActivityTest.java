/*
 * Robolectric tests for the site's main WebView screen: link routing, the window stack, visit
 * history, the JavaScript bridge, notices, file picking, DNS-over-HTTPS fetching, SSL and HTTP
 * auth dialogs, pull to refresh, back handling and the offline page. Each test builds
 * WebViewActivity from an intent with a "url" extra, then reaches the WebView's client, chrome
 * client and "AndroidInterface" bridge through Robolectric shadows. A class-wide fake server
 * answers the app's network requests and records them. MainActivity's static URL and activity
 * stacks are shared by every window, so they are cleared before and after each test.
 */
package com.elvenia.mobileapp;

import static com.elvenia.mobileapp.TestUtil.texts;
import static com.elvenia.mobileapp.TestUtil.viewWithText;
import static com.elvenia.mobileapp.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.elvenia.mobileapp.TestUtil.exitStatus;
import static com.elvenia.mobileapp.TestUtil.latestDialog;
import static com.elvenia.mobileapp.TestUtil.request;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.elvenia.mobileapp.ui.LoadingAnimationController;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * One server runs for the whole class; the DNS-over-HTTPS test reads its recorded request log.
     */
    @ClassRule
    public static ForumServerRule server = new ForumServerRule();

    private static final String HOME = "https://www.elvenia.cn/";
    private static final String FORUM = "https://www.elvenia.cn/forums/general.3/";
    private static final String THREAD = "https://www.elvenia.cn/threads/4242/";
    private static final String OFFLINE = "file:///android_asset/offline.html";

    /**
     * Running this before and after each test keeps a failed test from leaving window entries for
     * the next one.
     */
    @Before
    @After
    public void freshProcess() {
        // the app's statics outlive each test's application, as they would not outlive a process
        MainActivity.urlStack.clear();
        MainActivity.activityStack.clear();
    }

    /**
     * Only builds the intent; open or the system starts the activity.
     */
    static Intent window(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url);
    }

    static ActivityController<WebViewActivity> open(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    static WebView webView(WebViewActivity page) {
        return page.findViewById(R.id.activity_main_webview);
    }

    static WebViewClient client(WebViewActivity page) {
        return shadowOf(webView(page)).getWebViewClient();
    }

    static WebChromeClient chrome(WebViewActivity page) {
        return shadowOf(webView(page)).getWebChromeClient();
    }

    static WebViewActivity.WebAppInterface bridge(WebViewActivity page) {
        return (WebViewActivity.WebAppInterface) shadowOf(webView(page)).getJavascriptInterface("AndroidInterface");
    }

    static boolean tapLink(WebViewActivity page, String url) {
        return client(page).shouldOverrideUrlLoading(webView(page), request(url));
    }

    /**
     * The DAO is queried on another thread because Room rejects main-thread queries by default.
     * Each row becomes "type itemId", kept in the order getAllOrderedByTime returns.
     */
    static List<String> visits() {
        HistoryDao dao = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).historyDao();
        try {
            return Executors.newSingleThreadExecutor().submit(dao::getAllOrderedByTime).get().stream()
                    .map(row -> row.getType() + " " + row.getItemId()).collect(Collectors.toList());
        } catch (Exception e) {
            // The checked exceptions are wrapped so that visits can be used inside waitFor's
            // lambdas.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void openingAThreadOrResourceRecordsAVisit() throws Exception {
        open(window(THREAD));
        open(window("https://www.elvenia.cn/resources/77/"));
        open(window(FORUM));

        // The rows may not exist yet when open returns, so the test polls. /threads/4242/ is
        // recorded as "threads 4242" and /resources/77/ as "resources 77".
        waitFor(() -> visits().containsAll(List.of("threads 4242", "resources 77")));
        // Forum pages are not recorded; a row for general.3 would read "forums 3".
        assertFalse(visits().contains("forums 3"));
        // Newest first: the resource was opened after the thread, so it comes earlier.
        assertTrue(visits().indexOf("resources 77") < visits().indexOf("threads 4242"));

        // a revisit refreshes the thread's one row, which moves it above the resource
        open(window(THREAD));
        waitFor(() -> visits().indexOf("threads 4242") < visits().indexOf("resources 77"));
    }

    @Test
    public void siteLinkOpensANewWindowAndALinkBackClosesTheWindowsAboveIt() {
        ActivityController<WebViewActivity> forum = open(window(FORUM));
        // A page of the same forum loads in place and starts no window.
        assertTrue(tapLink(forum.get(), FORUM + "page-2"));
        assertEquals(FORUM + "page-2", shadowOf(webView(forum.get())).getLastLoadedUrl());
        assertNull(shadowOf(forum.get()).getNextStartedActivity());

        // A thread link starts a new WebViewActivity; opening that intent stands in for the system
        // starting it.
        tapLink(forum.get(), THREAD);
        Intent next = shadowOf(forum.get()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<WebViewActivity> thread = open(next);
        tapLink(thread.get(), "https://www.elvenia.cn/threads/4243/");
        ActivityController<WebViewActivity> reply = open(shadowOf(thread.get()).getNextStartedActivity());
        // urlStack holds one URL per open window, in the order the windows were opened.
        assertEquals(List.of(FORUM, THREAD, "https://www.elvenia.cn/threads/4243/"), MainActivity.urlStack);

        // A link to a URL already in the stack starts nothing and finishes the windows above that
        // entry instead.
        tapLink(reply.get(), FORUM);
        assertNull(shadowOf(reply.get()).getNextStartedActivity());
        assertTrue(thread.get().isFinishing() && reply.get().isFinishing());
        assertFalse(forum.get().isFinishing());
        // Both stacks are checked only after destroy, which is where the finished windows drop
        // out.
        thread.destroy();
        reply.destroy();
        assertEquals(List.of(FORUM), MainActivity.urlStack);
        assertEquals(List.of(forum.get()), MainActivity.activityStack);
    }

    @Test
    public void linksOffTheSiteOpenOutsideTheSiteBrowser() {
        WebViewActivity page = open(window(HOME)).get();
        // A host off the site goes to ThirdPartWebViewActivity with the URL as its extra.
        tapLink(page, "https://www.community.example/events/");
        Intent thirdParty = shadowOf(page).getNextStartedActivity();
        assertEquals(ThirdPartWebViewActivity.class.getName(), thirdParty.getComponent().getClassName());
        assertEquals("https://www.community.example/events/", thirdParty.getStringExtra("url"));
        // The host decides the route, even when the query names the site.
        tapLink(page, "https://www.community.example/share?to=www.elvenia.cn");
        assertEquals(ThirdPartWebViewActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // A subdomain of the site goes out as a plain ACTION_VIEW intent with no component, so any
        // app that handles it may open it.
        tapLink(page, "https://developer.elvenia.cn/docs/");
        Intent developer = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, developer.getAction());
        assertEquals(Uri.parse("https://developer.elvenia.cn/docs/"), developer.getData());
        assertNull(developer.getComponent());

        // With checkActivities on, nothing resolves the custom scheme, so the tap shows the toast
        // and is still reported as handled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(tapLink(page, "weixin://dl/business/?t=abc"));
        assertEquals("无法打开此链接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void pageScriptsReachTheAppThroughAndroidInterface() {
        // Only create() runs first, so the insets below are delivered before the activity starts.
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, window("https://www.elvenia.cn/members/")).create();
        // the system's first insets: a 96 px navigation bar
        ViewCompat.dispatchApplyWindowInsets(controller.get().getWindow().getDecorView(), new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 96)).build());
        WebViewActivity page = controller.start().postCreate(null).resume().visible().get();
        WebViewActivity.WebAppInterface bridge = bridge(page);
        SharedPreferences prefs = page.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // 96 / 1.8 ≈ 53.3, and the bridge is expected to report it as 53.
        assertEquals(53, bridge.getNavigationBarHeight()); // CSS px: 96 px at density 1.8 (xhdpi at the default 90 % app scale)

        // The path is saved as given, and the member page URL, built from the site root, is pushed
        // onto urlStack.
        bridge.setUserId("/members/mira.2/");
        assertEquals("/members/mira.2/", prefs.getString("userId", null));
        assertEquals(List.of("https://www.elvenia.cn/members/mira.2/"), MainActivity.urlStack);
        // A member path with id 0 is expected to be saved without the id.
        bridge.setUserId("/members/0/");
        assertEquals("/members/", prefs.getString("userId", null));
        bridge.saveFooterText("HK-2");
        bridge.setUnreadConversationsCount(3);
        assertEquals("HK-2", prefs.getString("footer_text", null));
        assertEquals(3, prefs.getInt("unread_conversations_count", 0));

        bridge.goToAppSettings();
        assertEquals(SettingsActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        bridge.goToAppDownloads();
        assertEquals(DownloadManagerActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // While the verify box is open, a toast appears and site links are swallowed (true, no
        // window). Once it closes, the same link opens a window again.
        bridge.onVerifyBoxStateChange(true);
        assertEquals("请完成人机验证", ShadowToast.getTextOfLatestToast());
        assertTrue(tapLink(page, THREAD));
        assertNull(shadowOf(page).getNextStartedActivity());
        bridge.onVerifyBoxStateChange(false);
        tapLink(page, THREAD);
        assertEquals(THREAD, shadowOf(page).getNextStartedActivity().getStringExtra("url"));

        // With no page history, goBack finishes the window.
        bridge.goBack();
        assertTrue(page.isFinishing());
    }

    @Test
    @Config(shadows = TestUtil.ShadowCertClearingWebView.class)
    public void openSettingsClearsTheWebViewAndRestartsTheApp() throws Exception {
        WebViewActivity page = open(window(HOME)).get();
        java.lang.Thread bridgeThread = new java.lang.Thread(bridge(page)::openSettings); // page scripts call in on their own thread
        bridgeThread.start();
        bridgeThread.join();
        // Idling the main looper runs the work the bridge posted; exit status 0 is expected.
        assertEquals(Integer.valueOf(0), exitStatus(ShadowLooper::idleMainLooper));
        Intent restart = shadowOf(page).getNextStartedActivity();
        // The restart intent targets the app's launcher component.
        assertEquals(page.getPackageManager().getLaunchIntentForPackage(page.getPackageName()).getComponent(), restart.getComponent());
        assertTrue(page.isFinishing());
    }

    @Test
    public void loadingShownAgainWhileItHidesStaysShown() {
        // The controller is tested on a bare View, with no activity.
        View overlay = new View(RuntimeEnvironment.getApplication());
        LoadingAnimationController loading = new LoadingAnimationController();
        loading.show(overlay);
        // The first idle lets show finish. The hide is then followed at once by show, which must
        // win, so the view ends visible.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        loading.hide(overlay);
        loading.show(overlay);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void newNoticeIsPostedOnceAsANotification() {
        WebViewActivity page = open(window(HOME)).get();
        NotificationManager manager = page.getSystemService(NotificationManager.class);
        // Notices are a JSON object keyed by id; key "12" becomes notification id 12.
        String notices = "{\"12\":{\"text\":\"Maintenance on Sunday\",\"url\":\"https://www.elvenia.cn/threads/3/\"}}";
        bridge(page).saveNoticeText(notices);

        Notification posted = shadowOf(manager).getNotification(12);
        assertEquals("notices_channel", posted.getChannelId());
        assertEquals("论坛新公告", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Maintenance on Sunday", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notice opens a WebViewActivity on the notice's url.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://www.elvenia.cn/threads/3/", tap.getStringExtra("url"));

        // After the notice is cancelled, saving the same notices again posts nothing. The app
        // therefore tracks the ids it has shown instead of asking the manager.
        manager.cancelAll();
        bridge(page).saveNoticeText(notices);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void fileInputOpensThePickerAndHandsTheChosenFileToThePage() {
        WebViewActivity page = open(window(THREAD)).get();
        List<Uri[]> chosen = new ArrayList<>();
        // A true result means the app keeps the callback; the chooser params are null here.
        assertTrue(chrome(page).onShowFileChooser(webView(page), chosen::add, null));
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        // The picker is a chooser that wraps an ACTION_GET_CONTENT intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

        Uri file = Uri.parse("content://media/external/file/7");
        // The chosen Uri reaches the page callback as a one-element array.
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen.get(0));
    }

    @Test
    public void withDohPageRequestsAreFetchedThroughTheAppsClient() throws Exception {
        // commit() writes the switch synchronously, and onCreate runs again afterwards, so the
        // global client is built with it on.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putBoolean("switch2", true).commit();
        RuntimeEnvironment.getApplication().onCreate(); // the process starts again
        WebViewActivity page = open(window(HOME)).get();
        // Evicting pooled connections forces a fresh lookup, and clearing the log leaves only this
        // request's traffic.
        MyApplication.getGlobalClient().connectionPool().evictAll();
        server.server.clearRequests();

        // For a GET, the app fetches through its own client and returns the fake server's status,
        // mime type and body.
        WebResourceResponse response = client(page).shouldInterceptRequest(webView(page), request(HOME));
        assertEquals(200, response.getStatusCode());
        assertEquals("text/html", response.getMimeType());
        assertTrue(new String(response.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Stand-in page."));
        // The log must show a DNS A query for the host followed by the GET of the root path.
        assertTrue(server.server.requests().toString(), server.server.requests().containsAll(List.of("DNS www.elvenia.cn A", "GET www.elvenia.cn /")));
        // a form's POST carries a body the app cannot see: the WebView sends it itself
        assertNull(client(page).shouldInterceptRequest(webView(page), request(HOME + "login/", "POST")));
    }

    /** An SslErrorHandler that records what the app answers. */
    static class RecordingSslHandler extends SslErrorHandler {
        /**
         * Null until the app answers.
         */
        String answer;

        @Override
        public void proceed() {
            answer = "proceed";
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }

    @SuppressWarnings("deprecation")
    static RecordingSslHandler sslError(WebViewActivity page, String url) {
        RecordingSslHandler handler = new RecordingSslHandler();
        SslCertificate certificate = new SslCertificate("www.elvenia.cn", "Unknown CA", "", "");
        // Reports an untrusted certificate for the given URL.
        client(page).onReceivedSslError(webView(page), handler, new SslError(SslError.SSL_UNTRUSTED, certificate, url));
        return handler;
    }

    @Test
    public void sslErrorsOnTheSiteAskTheUserAndOthersAreCancelled() {
        WebViewActivity page = open(window(HOME)).get();
        // The same error is raised twice, once for each button; the first label is expected to
        // proceed and the other to cancel.
        for (String button : List.of("继续", "取消")) {
            RecordingSslHandler handler = sslError(page, THREAD);
            // No answer is given until the user picks a button.
            assertNull(handler.answer);
            assertTrue(texts(latestDialog()).contains("安全警告"));
            viewWithText(latestDialog(), button).performClick();
            assertEquals(button.equals("继续") ? "proceed" : "cancel", handler.answer);
        }
        // An off-site error is cancelled without a dialog, so only the two dialogs from the loop
        // were shown.
        assertEquals("cancel", sslError(page, "https://www.community.example/").answer);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    /** An HttpAuthHandler that records what the app answers. */
    static class RecordingAuthHandler extends HttpAuthHandler {
        String answer;
        /**
         * Stands for credentials the server has already refused; useHttpAuthUsernamePassword then
         * returns false.
         */
        boolean rejectedBefore;

        @Override
        public boolean useHttpAuthUsernamePassword() {
            return !rejectedBefore;
        }

        @Override
        public void proceed(String username, String password) {
            answer = username + ":" + password;
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }

    static RecordingAuthHandler authRequest(WebViewActivity page) {
        RecordingAuthHandler handler = new RecordingAuthHandler();
        // Asks for host and realm credentials as the WebView would.
        client(page).onReceivedHttpAuthRequest(webView(page), handler, "www.elvenia.cn", "ElveNia");
        return handler;
    }

    @Test
    public void httpAuthDialogSavesAndProceedsOrCancels() {
        WebViewActivity page = open(window(HOME)).get();
        RecordingAuthHandler cancelled = authRequest(page);
        assertTrue(texts(latestDialog()).contains("身份验证"));
        // The negative button cancels the request and saves nothing.
        latestDialog().findViewById(R.id.auth_dialog_negative_button).performClick();
        assertEquals("cancel", cancelled.answer);

        RecordingAuthHandler answered = authRequest(page);
        ((EditText) latestDialog().findViewById(R.id.auth_dialog_username)).setText("mira");
        ((EditText) latestDialog().findViewById(R.id.auth_dialog_password)).setText("s3cret");
        latestDialog().findViewById(R.id.auth_dialog_positive_button).performClick();
        assertEquals("mira:s3cret", answered.answer);
        // Accepted credentials are stored in the "auth_prefs" preferences.
        SharedPreferences saved = page.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE);
        assertEquals("mira", saved.getString("username", null));
        assertEquals("s3cret", saved.getString("password", null));

        // a later window answers with the saved credentials without asking
        assertEquals("mira:s3cret", authRequest(open(window(THREAD)).get()).answer);
        // The second window reused the saved pair, so no new dialog was shown.
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // credentials the server has turned down are asked for again
        RecordingAuthHandler rejected = new RecordingAuthHandler();
        rejected.rejectedBefore = true;
        client(page).onReceivedHttpAuthRequest(webView(page), rejected, "www.elvenia.cn", "ElveNia");
        // A refused pair is not reused: the dialog shows again and no answer is given yet.
        assertNull(rejected.answer);
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void jsAlertShowsTheNoticeDialogAndConfirms() {
        WebViewActivity page = open(window(HOME)).get();
        boolean[] confirmed = {false};
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(chrome(page).onJsAlert(webView(page), HOME, "Saved!", result));

        // The dialog texts appear in order: title, message, button.
        assertEquals(List.of("提示", "Saved!", "确定"), texts(latestDialog()));
        viewWithText(latestDialog(), "确定").performClick();
        assertTrue(confirmed[0]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A finger pulling the page down; the spinner's animation, drawn frame by frame, ends in the refresh. */
    static void pullDown(View view) {
        // A 300 px downward drag over 200 ms; idling for a second lets the spinner animation run
        // to the refresh.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, 400, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pullToRefreshReloadsUnlessAPageOverlayIsOpen() {
        WebViewActivity page = open(window(THREAD)).get();
        MySwipeRefreshLayout swipe = page.findViewById(R.id.swipe_refresh_layout);
        client(page).onPageFinished(webView(page), THREAD);
        // Real animations and draw traversals let the spinner animate. These ShadowView settings
        // are static, so finally switches them off again.
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
        try {
            pullDown(swipe);
            assertEquals(1, shadowOf(webView(page)).getReloadInvocations());
            // Finishing the page ends the refresh, and the idle lets the spinner settle before the
            // next pull.
            client(page).onPageFinished(webView(page), THREAD);
            assertFalse(swipe.isRefreshing());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

            // An open page overlay blocks the pull, so the reload count stays at 1 until the
            // overlay closes.
            bridge(page).updateOverlayStatus(true);
            pullDown(swipe);
            assertEquals(1, shadowOf(webView(page)).getReloadInvocations());
            bridge(page).updateOverlayStatus(false);
            pullDown(swipe);
            assertEquals(2, shadowOf(webView(page)).getReloadInvocations());
        } finally {
            ShadowView.setUseRealViewAnimations(false);
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    @Test
    public void backGoesBackInThePageThenClosesTheWindow() {
        WebViewActivity page = open(window(THREAD)).get();
        // While the page can go back, back steps back in the page and keeps the window open.
        shadowOf(webView(page)).setCanGoBack(true);
        page.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView(page)).getGoBackInvocations());
        assertFalse(page.isFinishing());

        shadowOf(webView(page)).setCanGoBack(false);
        page.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void errorPagesAndLostNetworkShowTheOfflinePage() throws Exception {
        WebViewActivity page = open(window(THREAD)).get();
        // the WebView after a failed load: its scripts find the error page's marker and a non-empty body
        List<String> scripts = new ArrayList<>();
        // Records every script, and answers "true" to the check containing the error marker and
        // "42" to the others.
        WebView failed = new WebView(page) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                scripts.add(script);
                if (callback != null) callback.onReceiveValue(script.contains("Error description") ? "true" : "42");
            }
        };
        // The site's client is set on the failed view so that the shadow can report which client
        // it holds later.
        failed.setWebViewClient(client(page));
        // A host lookup failure carrying its description, as the WebView reports it.
        client(page).onReceivedError(failed, request(THREAD), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // At 100 % progress the checks run, and their answers lead to the offline asset being
        // loaded.
        chrome(page).onProgressChanged(failed, 100);
        assertEquals(OFFLINE, shadowOf(failed).getLastLoadedUrl());
        shadowOf(failed).getWebViewClient().onPageFinished(failed, OFFLINE);
        // The last script passes the error description to the page's showError.
        assertEquals("showError('net::ERR_NAME_NOT_RESOLVED');", scripts.get(scripts.size() - 1));
        assertSame(client(page), shadowOf(failed).getWebViewClient()); // the site's client takes the next page again
        assertTrue(new String(page.getAssets().open("offline.html").readAllBytes(), StandardCharsets.UTF_8).contains("showError"));
        assertFalse(page.isFinishing());

        // a document without a body answers both checks with null
        chrome(page).onProgressChanged(new WebView(page) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                callback.onReceiveValue("null");
            }
        }, 100);
        assertFalse(page.isFinishing());

        ConnectivityManager connectivity = page.getSystemService(ConnectivityManager.class);
        // The activity registered a network callback; the first one is taken.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        // Losing the network shows the offline page, and a new network reloads the thread URL.
        callback.onLost(ShadowNetwork.newInstance(1));
        assertEquals(OFFLINE, shadowOf(webView(page)).getLastLoadedUrl());
        callback.onAvailable(ShadowNetwork.newInstance(2));
        assertEquals(THREAD, shadowOf(webView(page)).getLastLoadedUrl());
    }
}
