/*
 * Robolectric tests of the home screen and the screens its cards open, all run against one
 * ForumServerRule server shared by the whole class. startHome builds MainActivity, waits until the
 * node list has an adapter, then lays the RecyclerView out by hand so its rows exist as views.
 * tapCard clicks one card and returns the Intent that click recorded, which the test then uses to
 * build the next activity itself. The last test stops the shared server to reach the failure path
 * and starts it again in finally.
 */
package com.elvenia.mobileapp;

import static com.elvenia.mobileapp.TestUtil.latestDialog;
import static com.elvenia.mobileapp.TestUtil.texts;
import static com.elvenia.mobileapp.TestUtil.viewWithText;
import static com.elvenia.mobileapp.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class MainActivityTest {
    @ClassRule
    public static ForumServerRule server = new ForumServerRule();

    static MainActivity startHome() throws InterruptedException {
        // setup() takes the activity through create, start and resume, as a normal launch would,
        // before any view is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The adapter appears only after the node load finishes, so the main looper is idled until
        // then; reading the list earlier would find no items.
        waitFor(() -> list.getAdapter() != null);
        // A manual measure and layout at 1000 by 9000 pixels makes RecyclerView create row views
        // for every card; without a layout pass it has no children, and texts or viewWithText
        // would find nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 9000);
        return activity;
    }

    /** Taps the home card showing title; the screen it starts, checked to be of class screen. */
    static Intent tapCard(String title, Class<?> screen) throws InterruptedException {
        MainActivity home = startHome();
        RecyclerView list = home.findViewById(R.id.recyclerView);
        // The click goes to the whole row that contains the matching title, found by climbing up
        // from the TextView, not to the TextView itself.
        list.findContainingItemView(viewWithText(list, title)).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Comparing class names checks which screen the card starts without launching it, since
        // Robolectric only records started intents.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void homeListsEachCategoryWithItsCards() throws Exception {
        // texts returns every visible label in layout order, so headers and card titles come back
        // mixed with other text.
        List<String> shown = texts(startHome().findViewById(R.id.recyclerView));

        List<String> expected = List.of("Community", "Announcements", "General Discussion", "Off Topic",
                "Resources", "Tools", "Partner Community");
        // retainAll keeps only the expected titles in the order they were shown, so equality
        // checks both presence and order; for example shown [Community, 12, Announcements] becomes
        // [Community, Announcements].
        List<String> inOrder = new ArrayList<>(shown);
        inOrder.retainAll(expected);
        assertEquals(expected, inOrder);
        assertFalse(shown.contains("Archive"));
        // The static map filled during loading must hold two entries under key 4; because it is
        // static, it reflects the most recent load.
        assertEquals(2, MainActivity.sTreeMap.get(4).size());
    }

    @Test
    public void categoryCardOpensItsChildren() throws Exception {
        Intent intent = tapCard("Off Topic", CategoryListActivity.class);

        CategoryListActivity category = Robolectric.buildActivity(CategoryListActivity.class, intent).setup().get();
        // android.R.id.content is the root of the activity's own layout, so every visible label is
        // searched.
        List<String> shown = texts(category.findViewById(android.R.id.content));
        assertTrue(shown.contains("Off Topic"));
        assertTrue(shown.contains("Games"));
        assertFalse(shown.contains("Archive"));
    }

    @Test
    public void forumCardOpensItsThreadsPageByPage() throws Exception {
        Intent intent = tapCard("General Discussion", ForumDetailActivity.class);

        ForumDetailActivity forum = Robolectric.buildActivity(ForumDetailActivity.class, intent).setup().get();
        RecyclerView threads = forum.findViewById(R.id.recyclerView);
        // Waits until the adapter holds more than one item, meaning the first page of threads has
        // arrived.
        waitFor(() -> threads.getAdapter().getItemCount() > 1);
        ThreadAdapter adapter = (ThreadAdapter) threads.getAdapter();
        // getRealItemCount counts thread rows; getItemCount, used below for scrolling, is a
        // different count.
        assertEquals(22, adapter.getRealItemCount());
        List<String> shown = texts(threads);
        // Keeps at most the first three titles starting with one of these prefixes; containsAll
        // then requires the two known titles among them without fixing their order.
        List<String> firstThree = shown.stream().filter(t -> t.startsWith("Read") || t.startsWith("How")
                || t.startsWith("Discussion")).limit(3).collect(java.util.stream.Collectors.toList());
        assertTrue(firstThree.containsAll(List.of("Read this before posting", "How to attach files")));
        // Scrolling to the last adapter position loads the next page; the wait expects exactly one
        // new thread, taking the count from 22 to 23.
        threads.scrollToPosition(adapter.getItemCount() - 1);
        waitFor(() -> adapter.getRealItemCount() == 23);
        assertTrue(server.server.requests().contains("GET www.board.example /api/forums/3/?with_threads=true&page=2"));

        // a page that overlaps the list, as when new posts shift the pages, adds only threads not shown yet
        ForumDetailActivity.ForumPage again = new Gson().fromJson(MainActivity.fetch(intent.getStringExtra("forum_url")), ForumDetailActivity.ForumPage.class);
        adapter.addMoreThreads(again.threads);
        assertEquals(23, adapter.getRealItemCount());
    }

    @Test
    public void threadCardOpensItsThreadAndItsShareButtonCopiesTheLink() throws Exception {
        Intent intent = tapCard("Announcements", ForumDetailActivity.class);
        ForumDetailActivity forum = Robolectric.buildActivity(ForumDetailActivity.class, intent).setup().get();
        RecyclerView threads = forum.findViewById(R.id.recyclerView);
        // Thread rows bind asynchronously, so the test waits until this title is on screen before
        // searching for its row.
        waitFor(() -> viewWithText(threads, "Maintenance on Sunday") != null);
        View card = threads.findContainingItemView(viewWithText(threads, "Maintenance on Sunday"));
        assertTrue(texts(card).contains("匿名")); // its author is not among the board's users

        // The click goes to the view with id card inside the row, which opens the thread in
        // WebViewActivity with its link as the url extra.
        card.findViewById(R.id.card).performClick();
        Intent opened = shadowOf(forum).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://www.board.example/threads/3/", opened.getStringExtra("url"));

        // The share button puts the same thread link on the clipboard and shows a dialog, whose
        // text is read through latestDialog.
        card.findViewById(R.id.btnShare).performClick();
        ClipboardManager clipboard = forum.getSystemService(ClipboardManager.class);
        assertEquals("https://www.board.example/threads/3/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(texts(latestDialog()).contains("帖子链接已复制到剪贴板"));
    }

    @Test
    public void failedNodeLoadShowsAToast() throws Exception {
        // With the shared server stopped, the node request fails.
        server.server.stop();
        try {
            startHome();
            // startHome still returns here, so an adapter is set even when loading fails, and by
            // that point the error toast must already have been shown.
            assertEquals("论坛版块加载失败，请检查网络连接", ShadowToast.getTextOfLatestToast());
        } finally {
            // before() starts the shared server again, so tests that run after this one have it
            // whether or not the assertion passed.
            server.before();
        }
    }
}
