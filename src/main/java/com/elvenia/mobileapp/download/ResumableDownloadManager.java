/*
 * Runs downloads into the public Downloads folder on a cached thread pool, with pause, resume and
 * cancel, and keeps the task list as downloads.json in the app's files folder. Task state in items
 * and workers changes only while the manager's lock is held. The workers map doubles as a stop
 * signal, since a download thread keeps writing only while it is still the registered worker for
 * its id. Every state change goes through changed, which saves when asked and hands each listener
 * a fresh copy of all tasks; resume uses an HTTP Range request starting at the file's current
 * length.
 */
package com.elvenia.mobileapp.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.elvenia.mobileapp.DownloadItem;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads into the public Downloads folder on background threads, with pause and resume by HTTP Range;
 * the task list is kept as JSON in the app's files folder.
 */
public class ResumableDownloadManager {
    /**
     * Receives copies of all tasks after each change, on whatever thread made the change, often a
     * download thread.
     */
    public interface Listener {
        void onDownloadsChanged(List<DownloadItem> items);
    }

    private static final String AUTHORITY = "com.elvenia.mobileapp.fileprovider";
    /**
     * Created by getInstance from the first context passed in; later contexts are ignored.
     */
    private static ResumableDownloadManager instance;

    private final Context context;
    private final File store;
    private final Gson gson = new Gson();
    /**
     * Guarded by the manager's lock; find, taken and freeFile read it and are only called while
     * that lock is held.
     */
    private final List<DownloadItem> items = new ArrayList<>();
    // 每个任务当前的下载线程；暂停、取消或重新开始后旧线程不再写入
    private final Map<Long, Thread> workers = new HashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Cached threads let every active download run at once, each on its own thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Largest id handed out so far, raised past every saved task's id so new ids never repeat old
     * ones.
     */
    private long lastId;

    private ResumableDownloadManager(Context context) {
        this.context = context.getApplicationContext();
        store = new File(this.context.getFilesDir(), "downloads.json");
        if (store.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(store), StandardCharsets.UTF_8)) {
                // If reading or parsing throws, the error is printed and the manager starts with
                // an empty list.
                List<DownloadItem> saved = gson.fromJson(reader, new ResumableDownloadManagerTypeToken(this).getType());
                if (saved != null) items.addAll(saved);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        for (DownloadItem item : items) {
            lastId = Math.max(lastId, item.id);
            // 上次未完成的任务恢复为暂停状态
            if (item.status == DownloadManager.STATUS_RUNNING || item.status == DownloadManager.STATUS_PENDING) {
                // No thread survives a restart, so running or queued tasks come back paused, with
                // progress taken from the bytes already on disk.
                item.status = DownloadManager.STATUS_PAUSED;
                item.downloadedSize = new File(item.localUri).length();
            }
        }
    }

    public static synchronized ResumableDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new ResumableDownloadManager(context);
        }
        return instance;
    }

    public long enqueue(String url, String title, Map<String, String> headers) {
        DownloadItem item = new DownloadItem();
        // The title is preferred, then the URL's last path segment; if neither gives a name,
        // "download" is used.
        String name = DownloadNameResolver.resolve(url, null, null, title);
        item.title = name != null ? name : "download";
        item.uri = url;
        item.headers = new HashMap<>(headers);
        item.status = DownloadManager.STATUS_PENDING;
        // -1 means the size is unknown until the server reports a length.
        item.totalSize = -1;
        synchronized (this) {
            // Ids rise strictly: two enqueues within the same millisecond 1000 get 1000 and 1001,
            // because the second uses lastId + 1.
            item.id = lastId = Math.max(System.currentTimeMillis(), lastId + 1);
            // Picked under the same lock as the add, so two tasks with the same title cannot pick
            // the same file.
            item.localUri = freeFile(item.title).getAbsolutePath();
            items.add(item);
        }
        // Saved and announced before the worker is submitted, so listeners see the pending task
        // first.
        changed(true);
        executor.execute(() -> download(item));
        return item.id;
    }

    public void pause(long id) {
        synchronized (this) {
            DownloadItem item = find(id);
            // Only running or pending tasks pause; paused, finished or failed ones are left as
            // they are.
            if (item == null || (item.status != DownloadManager.STATUS_RUNNING && item.status != DownloadManager.STATUS_PENDING)) return;
            // Removing the worker makes the running thread stop at its next chunk without calling
            // finish; a pending task whose thread has not started is stopped by the status check
            // in download.
            workers.remove(id);
            item.status = DownloadManager.STATUS_PAUSED;
        }
        changed(true);
    }

    public void resume(long id) {
        DownloadItem item;
        synchronized (this) {
            item = find(id);
            // Only a paused task resumes: it goes back to pending and a new pool thread picks it
            // up, so a failed task stays failed.
            if (item == null || item.status != DownloadManager.STATUS_PAUSED) return;
            item.status = DownloadManager.STATUS_PENDING;
        }
        changed(true);
        executor.execute(() -> download(item));
    }

    public void cancel(long id) {
        synchronized (this) {
            DownloadItem item = find(id);
            if (item == null) return;
            items.remove(item);
            // The copy loop checks its worker under this same lock, so once this block ends the
            // thread writes nothing more to the file.
            workers.remove(id);
            // 未完成的文件没有用处，一并删除
            if (item.status != DownloadManager.STATUS_SUCCESSFUL) new File(item.localUri).delete();
        }
        changed(true);
    }

    /**
     * Each item and its headers are copied, so callers can read the result without the lock and
     * cannot change stored tasks.
     */
    public synchronized List<DownloadItem> getSnapshot() {
        List<DownloadItem> copy = new ArrayList<>();
        for (DownloadItem item : items) {
            DownloadItem c = new DownloadItem();
            c.id = item.id;
            c.title = item.title;
            c.status = item.status;
            c.totalSize = item.totalSize;
            c.downloadedSize = item.downloadedSize;
            c.localUri = item.localUri;
            c.uri = item.uri;
            c.headers = new HashMap<>(item.headers);
            copy.add(c);
        }
        return copy;
    }

    public Uri getFileUri(long id) {
        DownloadItem item;
        synchronized (this) {
            item = find(id);
        }
        // Null for an unknown id or when the file is no longer on disk.
        if (item == null || !new File(item.localUri).isFile()) return null;
        return FileProvider.getUriForFile(context, AUTHORITY, new File(item.localUri));
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Worker body on a pool thread: claims the task, requests the rest of the file, copies it in 8
     * KB chunks and finishes with success or failure.
     */
    private void download(DownloadItem item) {
        File file = new File(item.localUri);
        long offset;
        synchronized (this) {
            // Returns when the task was cancelled and is no longer in items, or was paused before
            // this thread ran.
            if (find(item.id) != item || item.status != DownloadManager.STATUS_PENDING) return;
            workers.put(item.id, Thread.currentThread());
            item.status = DownloadManager.STATUS_RUNNING;
            // The offset is the real file length, not the saved count, so bytes on disk decide
            // where the Range starts.
            offset = item.downloadedSize = file.length();
        }
        changed(true);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(item.uri).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            for (Map.Entry<String, String> header : item.headers.entrySet()) {
                if (header.getValue() != null) conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // E.g. 4000 bytes on disk sends Range: bytes=4000-.
            if (offset > 0) conn.setRequestProperty("Range", "bytes=" + offset + "-");
            int code = conn.getResponseCode();
            // A status of 400 or above goes to the catch below and marks the task failed.
            if (code >= 400) throw new IOException("HTTP " + code);
            // 服务器不支持断点续传时（200）从头开始
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            // For a 206 reply the length covers only the rest: 4000 bytes on disk plus 6000 sent
            // gives a total of 10000; after a 200 the count is reset and the total is just the
            // length.
            long length = conn.getContentLengthLong();
            synchronized (this) {
                if (!append) item.downloadedSize = 0;
                item.totalSize = length < 0 ? -1 : item.downloadedSize + length;
            }
            // With append false the stream truncates the file, dropping the earlier partial bytes.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                long lastNotified = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    synchronized (this) {
                        // Checked before every write: once pause, cancel or a newer worker has
                        // replaced this thread, it returns without writing or calling finish.
                        if (workers.get(item.id) != Thread.currentThread()) return;
                        out.write(buffer, 0, n);
                        item.downloadedSize += n;
                    }
                    // 进度通知最多每 300 毫秒一次
                    long now = System.currentTimeMillis();
                    // lastNotified starts at 0, so the first chunk is announced at once; these
                    // updates skip saving, so the file is written only on state changes.
                    if (now - lastNotified >= 300) {
                        lastNotified = now;
                        changed(false);
                    }
                }
            }
            finish(item, DownloadManager.STATUS_SUCCESSFUL);
        } catch (IOException e) {
            finish(item, DownloadManager.STATUS_FAILED);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void finish(DownloadItem item, int status) {
        synchronized (this) {
            // Only the registered worker may set the final status, so the old thread of a paused
            // or cancelled task cannot mark it failed or done.
            if (workers.get(item.id) != Thread.currentThread()) return;
            workers.remove(item.id);
            item.status = status;
            // Success sets the total to the bytes received, which also replaces -1 when the length
            // was unknown.
            if (status == DownloadManager.STATUS_SUCCESSFUL) item.totalSize = item.downloadedSize;
        }
        changed(true);
    }

    /** A file in Downloads named after title, numbered when the name is taken on disk or by another task. */
    private File freeFile(String title) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        int dot = title.lastIndexOf('.');
        // Splitting at the last dot keeps the extension at the end: archive.tar.gz becomes
        // archive.tar (1).gz, while .hidden, with its dot at index 0, becomes .hidden (1).
        String base = dot > 0 ? title.substring(0, dot) : title;
        String ext = dot > 0 ? title.substring(dot) : "";
        File file = new File(dir, title);
        // Both the disk and other tasks are checked, since a just-enqueued task may not have
        // created its file yet.
        for (int i = 1; file.exists() || taken(file); i++) {
            file = new File(dir, base + " (" + i + ")" + ext);
        }
        return file;
    }

    private boolean taken(File file) {
        for (DownloadItem item : items) {
            if (file.getAbsolutePath().equals(item.localUri)) return true;
        }
        return false;
    }

    private DownloadItem find(long id) {
        for (DownloadItem item : items) {
            if (item.id == id) return item;
        }
        return null;
    }

    // 保存（状态变化时）并通知监听者
    private void changed(boolean save) {
        List<DownloadItem> snapshot;
        synchronized (this) {
            if (save) {
                // The whole list is rewritten while the lock is held, so no task changes during
                // the write.
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(store), StandardCharsets.UTF_8)) {
                    gson.toJson(items, writer);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            snapshot = getSnapshot();
        }
        // Listeners are called outside the lock, and CopyOnWriteArrayList lets listeners be added
        // or removed while this loop runs.
        for (Listener listener : listeners) {
            listener.onDownloadsChanged(snapshot);
        }
    }
}
