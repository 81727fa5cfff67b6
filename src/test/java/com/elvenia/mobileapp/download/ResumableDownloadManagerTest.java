/*
 * Runs ResumableDownloadManager under Robolectric against the HTTPS server of ForumServerRule and
 * checks pausing, resuming and saving one download of sample.zip. Each test starts from a manager
 * rebuilt by restart. A progress listener pauses the task once bytes have arrived, and waitFor
 * polls getSnapshot until the task reaches the wanted DownloadManager status.
 */
package com.elvenia.mobileapp.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.DownloadManager;

import com.elvenia.mobileapp.DownloadItem;
import com.elvenia.mobileapp.ForumServerRule;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ResumableDownloadManagerTest {
    @ClassRule
    public static ForumServerRule server = new ForumServerRule();
    static final String SAMPLE = "https://www.board.example/files/sample.zip";
    /**
     * The file the server sends for SAMPLE, under the forum.data directory, so the downloaded
     * bytes can be compared with it.
     */
    static final Path SAMPLE_FILE = Paths.get(System.getProperty("forum.data"), "www.board.example/files/sample.zip");
    ResumableDownloadManager manager;

    /** A new instance, as after a restart of the app. */
    static ResumableDownloadManager restart() throws Exception {
        // Clearing the private static field instance makes the following getInstance call build a
        // new manager, which then has to load saved tasks instead of reusing the test's object.
        Field instance = ResumableDownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return ResumableDownloadManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The task once it has reached status, waiting up to 10 s. */
    DownloadItem waitFor(long id, int status) throws InterruptedException {
        // 200 passes with a 50 ms sleep after each failed one give the 10 s limit, and the
        // snapshot is read afresh on every pass.
        for (int i = 0; i < 200; i++, java.lang.Thread.sleep(50)) {
            for (DownloadItem item : manager.getSnapshot()) {
                if (item.id == id && item.status == status) return item;
            }
        }
        throw new AssertionError("status " + status + " not reached: " + manager.getSnapshot().size() + " tasks");
    }

    @Before
    public void setUp() throws Exception {
        manager = restart();
    }

    @Test
    public void pausedDownloadResumesFromItsOffset() throws Exception {
        server.server.clearRequests();
        AtomicLong pausedAt = new AtomicLong();
        manager.addListener(items -> {
            // compareAndSet from 0 lets only the first report with bytes pause the task, and it
            // keeps the size that report gave.
            if (items.get(0).downloadedSize > 0 && pausedAt.compareAndSet(0, items.get(0).downloadedSize)) {
                manager.pause(items.get(0).id);
            }
        });
        // the JDK hands each request's headers to the response cache
        List<String> ranges = new CopyOnWriteArrayList<>();
        // Returning null from get and put means the cache neither serves nor stores anything, so
        // every request still reaches the server.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                ranges.add(String.valueOf(headers.get("Range")));
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        try {
            long id = manager.enqueue(SAMPLE, "sample.zip", Collections.emptyMap());
            long partial = Files.size(Paths.get(waitFor(id, DownloadManager.STATUS_PAUSED).localUri));
            // The partial file must hold exactly the bytes reported when pause was called, so
            // nothing may be written after the pause.
            assertEquals(pausedAt.get(), partial);
            manager.resume(id);
            DownloadItem item = waitFor(id, DownloadManager.STATUS_SUCCESSFUL);
            // String.valueOf turns a missing header into "null" and a present one into its value
            // list. For a partial size of 4096, the resumed request must ask for bytes=4096-, and
            // the server must log exactly these two GETs.
            assertEquals(Arrays.asList("null", "[bytes=" + partial + "-]"), ranges);
            assertEquals(2, server.server.requests().stream().filter(r -> r.equals("GET www.board.example /files/sample.zip")).count());
            assertArrayEquals(Files.readAllBytes(SAMPLE_FILE), Files.readAllBytes(Paths.get(item.localUri)));
        } finally {
            // The default cache is process-wide, so resetting it keeps later tests' requests out
            // of this log.
            ResponseCache.setDefault(null);
        }
    }

    @Test
    public void savedTasksAreReadBackByANewInstance() throws Exception {
        // the second instance starts while the download runs, so it reads a task saved as running
        AtomicReference<ResumableDownloadManager> restarted = new AtomicReference<>();
        manager.addListener(items -> {
            if (items.get(0).downloadedSize > 0 && restarted.get() == null) {
                try {
                    restarted.set(restart());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                manager.pause(items.get(0).id);
            }
        });
        long id = manager.enqueue(SAMPLE, "sample.zip", Map.of("cookie", "a=1"));
        waitFor(id, DownloadManager.STATUS_PAUSED);
        // Although it was read while saved as running, the task must come back paused, with its
        // id, URI and headers, and with downloadedSize matching the partial file.
        DownloadItem item = restarted.get().getSnapshot().get(0);
        assertEquals(id, item.id);
        assertEquals(DownloadManager.STATUS_PAUSED, item.status);
        assertEquals(SAMPLE, item.uri);
        assertEquals("a=1", item.headers.get("cookie"));
        assertEquals(Files.size(Paths.get(item.localUri)), item.downloadedSize);
    }
}
