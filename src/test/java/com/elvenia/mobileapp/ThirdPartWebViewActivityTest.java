/*
 * Robolectric tests for the screen that shows pages off the site, each started with a "url" extra
 * through build or open. The tests drive the activity's WebView from outside, through the shadow's
 * WebViewClient, WebChromeClient, JavaScript bridge and the on-screen buttons. They then check the
 * loaded URL, the started intents, toasts, dialogs and whether the activity is finishing. One test
 * swaps a static WebView factory field and must put it back in a finally block, because later
 * tests in the same run see that field.
 */
package com.elvenia.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.elvenia.mobileapp.TestUtil.exitStatus;
import static com.elvenia.mobileapp.TestUtil.request;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactoryProvider;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartWebViewActivityTest {
    static final String PAGE = "https://example.org/start";

    /**
     * setup() runs the lifecycle up to visible, so the activity has already read the extra and
     * loaded the first page when this returns. Callers keep the controller when they need to
     * destroy it or change its configuration later.
     */
    static ActivityController<ThirdPartWebViewActivity> build(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThirdPartWebViewActivity.class).putExtra("url", url);
        ActivityController<ThirdPartWebViewActivity> controller = Robolectric.buildActivity(ThirdPartWebViewActivity.class, intent).setup();
        return controller;
    }

    /**
     * Drops the controller, for tests that never drive the lifecycle again.
     */
    static ThirdPartWebViewActivity open(String url) {
        return build(url).get();
    }

    static WebView web(ThirdPartWebViewActivity activity) {
        return activity.findViewById(R.id.activity_main_webview);
    }

    /**
     * Robolectric hands out each started intent once, so consecutive calls return the next one, or
     * null when nothing more was started.
     */
    static Intent started(ThirdPartWebViewActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Calls the screen's WebViewClient the way the WebView does when the page follows a link. */
    static boolean follow(WebView web, String url) {
        // A true result means the client took over the URL itself instead of letting the WebView
        // load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url));
    }

    @Test
    public void linksToTheSiteOpenTheSiteBrowserOthersLoadInPlace() {
        ThirdPartWebViewActivity activity = open(PAGE);
        WebView web = web(activity);
        // A query that names the site's host does not count as a site link, so this still loads in
        // place.
        assertTrue(follow(web, "https://example.org/share?to=www.community.example"));
        assertEquals("https://example.org/share?to=www.community.example", shadowOf(web).getLastLoadedUrl());
        assertTrue(follow(web, "https://example.org/next"));
        assertEquals("https://example.org/next", shadowOf(web).getLastLoadedUrl());

        // A URL whose host is the site's host goes to WebViewActivity with the URL as its extra,
        // and this page keeps its last loaded URL.
        assertTrue(follow(web, "https://www.community.example/threads/7/"));
        Intent site = started(activity);
        assertEquals(WebViewActivity.class.getName(), site.getComponent().getClassName());
        assertEquals("https://www.community.example/threads/7/", site.getStringExtra("url"));
        assertEquals("https://example.org/next", shadowOf(web).getLastLoadedUrl());
        // The external screen stays open underneath the site window it started.
        assertFalse(activity.isFinishing());

        // Opened on the payment URL instead, the same kind of site link also finishes this screen.
        ThirdPartWebViewActivity payment = open("https://api.xunhuweb.com/payments/wechat/9");
        follow(web(payment), "https://www.community.example/account/upgrades/");
        assertTrue(payment.isFinishing());
    }

    @Test
    public void addressBarLoadsWhatIsTypedOrReloads() {
        ThirdPartWebViewActivity activity = open(PAGE);
        WebView web = web(activity);
        EditText link = activity.findViewById(R.id.link);
        link.setText(" example.org/page ");
        activity.findViewById(R.id.reloadButton).performClick();
        assertEquals("https://example.org/page", shadowOf(web).getLastLoadedUrl());

        // Text that already has a scheme is loaded unchanged, keeping http.
        link.setText("http://example.org/plain");
        activity.findViewById(R.id.reloadButton).performClick();
        assertEquals("http://example.org/plain", shadowOf(web).getLastLoadedUrl());

        // Empty text reloads the current page; the count of exactly 1 also shows that the two
        // earlier clicks loaded rather than reloaded.
        link.setText("");
        activity.findViewById(R.id.reloadButton).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void backAndForwardMoveThroughThePageHistory() {
        ThirdPartWebViewActivity activity = open(PAGE);
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        TextView backward = activity.findViewById(R.id.backward);
        TextView forward = activity.findViewById(R.id.forward);
        // The shadow's history is filled by hand, and onPageFinished is called afterwards because
        // the buttons are checked only after that call.
        shadowOf(web).pushEntryToHistory(PAGE);
        client.onPageFinished(web, PAGE);
        // With one history entry, back is disabled and forward is dimmed to alpha 0.3.
        assertFalse(backward.isEnabled());
        assertEquals(0.3f, forward.getAlpha(), 0f);

        follow(web, "https://example.org/second");
        shadowOf(web).pushEntryToHistory("https://example.org/second");
        client.onPageFinished(web, "https://example.org/second");
        assertTrue(backward.isEnabled());
        backward.performClick();
        assertEquals(PAGE, web.getUrl());
        client.onPageFinished(web, PAGE);
        // After going back there is a forward entry, so forward returns to full alpha.
        assertEquals(1f, forward.getAlpha(), 0f);
        forward.performClick();
        assertEquals("https://example.org/second", web.getUrl());

        // System back first steps back through the page history; only when no entry is left does
        // it finish the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(PAGE, web.getUrl());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeButtonFinishes() {
        ActivityController<ThirdPartWebViewActivity> controller = build(PAGE);
        controller.get().findViewById(R.id.backButton).performClick();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // After destroy, no network callback may stay registered with the ConnectivityManager.
        assertTrue(shadowOf(controller.get().getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void openInBrowserViewsThePage() {
        ThirdPartWebViewActivity activity = open(PAGE);
        // The menu button hands the current page to any app through ACTION_VIEW.
        activity.findViewById(R.id.menuButton).performClick();
        Intent view = started(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(PAGE, view.getDataString());
    }

    @Test
    public void appLinksOpenTheAppOrTheFallbackOrToast() {
        ThirdPartWebViewActivity activity = open(PAGE);
        WebView web = web(activity);
        // The intent: URI carries a scheme, a target package and a URL-encoded fallback URL extra.
        String link = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
                + "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fget-app;end";
        assertTrue(follow(web, link));
        Intent app = started(activity);
        assertEquals("zxing://scan/", app.getDataString());
        assertEquals("com.example.scanner", app.getPackage());

        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents
        // nothing resolves, so the app counts as not installed and the decoded fallback URL loads
        // in place.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(follow(web, link));
        assertEquals("https://example.org/get-app", shadowOf(web).getLastLoadedUrl());
        // A bare custom scheme with no handler and no fallback shows the toast and is still
        // reported as handled.
        assertTrue(follow(web, "zxing://scan/"));
        assertEquals("无法打开此链接，请尝试跳转至系统浏览器", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openProxyPageHandsOffToTheAppOrLoads() {
        // The path, query and fragment are expected to be carried over into the custom-scheme URL
        // with host "open".
        String url = "https://astrobox.online/auth/open?code=42#state";
        ThirdPartWebViewActivity activity = open(url);
        assertEquals("astrobox://open?code=42#state", started(activity).getDataString());
        assertTrue(activity.isFinishing());

        // When no app takes the custom-scheme URL, the screen stays open and loads the original
        // URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ThirdPartWebViewActivity page = open(url);
        assertFalse(page.isFinishing());
        assertEquals(url, shadowOf(web(page)).getLastLoadedUrl());
    }

    @Test
    public void lanzouPagesGetTheDesktopSite() {
        // On this host the screen shows a toast, switches to a desktop Windows user agent and
        // turns on the wide viewport.
        ThirdPartWebViewActivity activity = open("https://www.lanzoux.com/iAbc123");
        assertEquals("检测到蓝奏云，已自动开启PC界面", ShadowToast.getTextOfLatestToast());
        String agent = web(activity).getSettings().getUserAgentString();
        assertTrue(agent, agent.startsWith("Mozilla/5.0 (Windows NT 10.0; Win64; x64)"));
        assertTrue(web(activity).getSettings().getUseWideViewPort());

        // Any other page keeps a user agent without the desktop string.
        assertFalse(web(open(PAGE)).getSettings().getUserAgentString().contains("Windows NT"));
    }

    @Test
    public void pageAlertShowsADialog() {
        WebView web = web(open(PAGE));
        boolean[] confirmed = {false};
        // JsResult reports its outcome to this listener; confirm() yields true.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        // Returning true tells the WebView that the app shows its own dialog.
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, PAGE, "Saved!", result));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Saved!", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        assertTrue(confirmed[0]);
        // The positive button both confirms and dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void openSettingsClearsAndRestartsTheApp() throws Exception {
        ThirdPartWebViewActivity activity = open(PAGE);
        ThirdPartWebViewActivity.WebAppInterface bridge =
                (ThirdPartWebViewActivity.WebAppInterface) shadowOf(web(activity)).getJavascriptInterface("AndroidInterface");
        // The WebView provider reports the client certificates cleared at once.
        WebViewFactoryProvider provider = ReflectionHelpers.callStaticMethod(WebView.class, "getFactory");
        // Any method called on this Statics proxy runs its first argument as a Runnable at once,
        // so the callback the activity passes fires synchronously.
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class}, (p, m, args) -> {
                    ((Runnable) args[0]).run();
                    return null;
                });
        // The factory proxy returns the stub for getStatics and forwards every other call to the
        // real provider.
        ReflectionHelpers.setStaticField(ShadowWebView.class, "webViewFactoryProvider", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class},
                (p, m, args) -> m.getName().equals("getStatics") ? statics : m.invoke(provider, args)));
        try {
            java.lang.Thread bridgeThread = new java.lang.Thread(bridge::openSettings); // page scripts call in on their own thread
            bridgeThread.start();
            // join makes sure the bridge thread has finished posting its work before the main
            // looper is idled.
            bridgeThread.join();
            // Idling the main looper runs the posted work, which is expected to end with exit
            // status 0.
            assertEquals(Integer.valueOf(0), exitStatus(ShadowLooper::idleMainLooper));
        } finally {
            // Restores the real provider so later tests do not inherit the proxy.
            ReflectionHelpers.setStaticField(ShadowWebView.class, "webViewFactoryProvider", provider);
        }
        // The restart intent carries the launcher category, and the current screen finishes.
        assertTrue(started(activity).hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configurationChangeRestartsOnlyWhenNightModeFlips() {
        ActivityController<ThirdPartWebViewActivity> controller = build(PAGE);
        // The configuration is copied so that the orientation is the only difference.
        Configuration rotated = new Configuration(controller.get().getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A null exit status means a rotation alone does not end the process.
        assertNull(exitStatus(() -> controller.configurationChange(rotated)));
        assertFalse(controller.get().isFinishing());

        Configuration night = new Configuration(rotated);
        // The night bits are cleared and then set to YES, so UI_MODE_NIGHT_NO (0x10) becomes 0x20
        // and the other uiMode bits stay as they were.
        night.uiMode = (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
        assertEquals(Integer.valueOf(0), exitStatus(() -> controller.configurationChange(night)));
        assertTrue(controller.get().isFinishing());
    }
}
