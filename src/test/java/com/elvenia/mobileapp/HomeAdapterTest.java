/*
 * Covers the home screen's banner carousel and forum card list under Robolectric, on a tall screen
 * so that every card is laid out. All tests share one local forum server; withBannerFile copies
 * its data, edits the banner file, serves the copy in place of the shared server and restarts the
 * shared one afterward. Glide is torn down before each test, so images must come from the network
 * or the disk cache, whose requests and cached files the tests check.
 */
package com.elvenia.mobileapp;

import static com.elvenia.mobileapp.MainActivityTest.startHome;
import static com.elvenia.mobileapp.TestUtil.viewWithText;
import static com.elvenia.mobileapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class HomeAdapterTest {
    @ClassRule
    public static ForumServerRule server = new ForumServerRule();

    @Before
    public void newProcess() {
        // Resets the Glide singleton, including its memory cache and pending loads.
        Glide.tearDown(); // no image in Glide's memory cache from an earlier test
    }

    /** The home screen once its carousel has banners. */
    private static MainActivity startWithBanners() throws InterruptedException {
        MainActivity home = startHome();
        RecyclerView carousel = home.findViewById(R.id.carouselRecyclerView);
        // The adapter fills asynchronously once the banner fetch returns.
        waitFor(() -> carousel.getAdapter().getItemCount() > 0);
        return home;
    }

    /**
     * Lets test bodies throw checked exceptions, which Runnable would not allow.
     */
    interface WithServer {
        void run(ForumServerRule copy) throws Exception;
    }

    /** Runs body against a copy of the stand-in's data whose banner file holds content (none if null). */
    private static void withBannerFile(String content, WithServer body) throws Exception {
        Path data = Paths.get(System.getProperty("forum.data"));
        Path copy = Files.createTempDirectory("forum-data");
        // Files.walk visits each directory before its contents, so directories exist before files
        // are copied into them; the root maps to copy itself, which REPLACE_EXISTING lets it
        // overwrite while still empty.
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, copy.resolve(data.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // With null the file stays deleted, so the server answers 404; with an empty string it
        // serves an empty body.
        Path banner = copy.resolve("api.board.example/app-update/index-banner.json");
        Files.delete(banner);
        if (content != null) {
            Files.writeString(banner, content);
        }
        // The shared server is stopped before the copy's server starts, and restarted in finally
        // so the later tests have it even when the body fails.
        server.server.stop();
        ForumServerRule rule = new ForumServerRule(copy);
        rule.before();
        try {
            body.run(rule);
        } finally {
            rule.after();
            server.before();
        }
    }

    private static boolean dotIsLit(MainActivity home, int dot) {
        // Indicator dots are lit when their alpha is above one half.
        return ((LinearLayout) home.findViewById(R.id.carouselIndicators)).getChildAt(dot).getAlpha() > 0.5f;
    }

    @Test
    public void carouselShowsTheShownBannersAndOpensTheirLinks() throws Exception {
        MainActivity home = startWithBanners();
        RecyclerView carousel = home.findViewById(R.id.carouselRecyclerView);
        assertEquals(2, carousel.getAdapter().getItemCount());
        assertEquals(2, ((LinearLayout) home.findViewById(R.id.carouselIndicators)).getChildCount());
        // The stored fallback holds the fetched data with banner3.png, while only two banners
        // reach the carousel.
        assertTrue(MainActivity.carouselFallback.getString("carouselFallbackData", "").contains("banner3.png"));

        Set<String> opened = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            carousel.scrollToPosition(i);
            // Scrolling and then idling the main looper makes the view holder for that position
            // exist before it is clicked.
            shadowOf(Looper.getMainLooper()).idle();
            carousel.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            // Gathered into a set, so the check does not depend on the banner order.
            opened.add(intent.getComponent().getClassName() + " " + intent.getStringExtra("url"));
        }
        assertEquals(Set.of(WebViewActivity.class.getName() + " https://www.board.example/threads/1/",
                ThirdPartWebViewActivity.class.getName() + " https://www.community.example/events/"), opened);
    }

    @Test
    public void carouselTurnsEveryFiveSeconds() throws Exception {
        MainActivity home = startWithBanners();
        // At 4 seconds the first dot is still lit and at 6 seconds the second: the turn falls
        // between them, as a 5-second timer requires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(dotIsLit(home, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(dotIsLit(home, 1));
        RecyclerView carousel = home.findViewById(R.id.carouselRecyclerView);
        assertEquals(1, ((LinearLayoutManager) carousel.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void failedFetchShowsTheStoredBanners() throws Exception {
        // Stored fallback with a single banner whose link is outside the site; a failed fetch must
        // use it.
        RuntimeEnvironment.getApplication().getSharedPreferences("carouselFallback", 0).edit().putString("carouselFallbackData",
                "{\"imageData\": {\"dev\": {\"show\": true, \"url\": \"https://static.cdn.example/Board_CDN/banners/banner3.png\","
                        + " \"link\": \"https://developer.board.example/\"}}}").commit();
        withBannerFile(null, copy -> {
            MainActivity home = startWithBanners();
            assertEquals("首页轮播推荐更新失败：404", ShadowToast.getTextOfLatestToast());
            RecyclerView carousel = home.findViewById(R.id.carouselRecyclerView);
            assertEquals(1, carousel.getAdapter().getItemCount());
            carousel.getChildAt(0).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // A link outside the site opens as a plain ACTION_VIEW intent, not an in-app browser.
            assertEquals("https://developer.board.example/", intent.getDataString());
        });
    }

    @Test
    public void avifBannerFallsBackToOtherFormats() throws Exception {
        // an AVIF banner has the carousel redrawn on every frame: frames then come only as the test moves the clock
        ShadowChoreographer.setPaused(true);
        withBannerFile("{\"imageData\": {\"a\": {\"show\": true, \"url\": \"https://static.cdn.example/Board_CDN/banners/banner2.avif\"}}}", copy -> {
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> {
                // Each poll moves the paused clock by 100 ms, so that frames and image callbacks
                // can run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                ImageView banner = home.findViewById(R.id.carouselBannerImage);
                return banner != null && banner.getDrawable() != null;
            });
            // containsAll checks that all three formats were tried, but not their order.
            assertTrue(copy.server.requests().containsAll(List.of("GET static.cdn.example /Board_CDN/banners/banner2.avif",
                    "GET static.cdn.example /Board_CDN/banners/banner2.webp", "GET static.cdn.example /Board_CDN/banners/banner2.png")));
        });
    }

    @Test
    public void emptyAnswerShowsAToast() throws Exception {
        // An empty body is a reply without banners, not a failed request, and gets its own toast.
        withBannerFile("", copy -> {
            startHome();
            waitFor(() -> "未获取到首页轮播推荐信息".equals(ShadowToast.getTextOfLatestToast()));
        });
    }

    @Test
    public void headerAndLinkForumCardsOpenTheirUrls() throws Exception {
        MainActivity home = startHome();
        RecyclerView list = home.findViewById(R.id.recyclerView);
        home.findViewById(R.id.headerCard).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The header card opens its thread in the site browser; the link forum card below opens in
        // the third-party browser.
        assertEquals("https://www.board.example/threads/13984/", intent.getStringExtra("url"));

        list.findContainingItemView(viewWithText(list, "Partner Community")).performClick();
        intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ThirdPartWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://www.community.example/", intent.getStringExtra("url"));
    }

    @Test
    public void forumCardImageComesFromTheImageHost() throws Exception {
        // Cleared so that the assertion sees only this start's image fetch.
        server.server.clearRequests();
        MainActivity home = startHome();
        // The cache file name keeps the %20 of the URL's path segment.
        File cached = new File(home.getCacheDir(), "General%20Discussion.png");
        waitFor(cached::exists);
        assertTrue(server.server.requests().contains("GET static.cdn.example /Board_CDN/styles/board_new_img/General%20Discussion.png"));
    }

    @Test
    public void forumImageStillLoadingLeavesARecycledCardAlone() throws Exception {
        MainActivity home = startHome();
        RecyclerView list = home.findViewById(R.id.recyclerView);
        RecyclerView.ViewHolder forum = list.findContainingViewHolder(viewWithText(list, "General Discussion"));
        int linkForum = list.getChildAdapterPosition(list.findContainingItemView(viewWithText(list, "Partner Community")));
        list.getAdapter().onBindViewHolder(forum, linkForum); // scrolled off and bound again before its image came
        waitFor(new File(home.getCacheDir(), "General%20Discussion.png")::exists);
        // After the card was rebound as another forum, the late image must not set a bitmap
        // background on it.
        assertFalse(forum.itemView.findViewById(R.id.cardBg).getBackground() instanceof BitmapDrawable);
    }
}
