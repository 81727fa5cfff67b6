package com.elvenia.mobileapp.download;
import android.content.Context; import android.net.Uri; import com.elvenia.mobileapp.DownloadItem; import java.util.*;
public class ResumableDownloadManager {
  public interface Listener { void onDownloadsChanged(List<DownloadItem> items); }
  public static ResumableDownloadManager getInstance(Context c) { return new ResumableDownloadManager(); }
  public long enqueue(String u, String t, Map<String,String> h) { return 0; }
  public void pause(long id) {} public void resume(long id) {} public void cancel(long id) {}
  public List<DownloadItem> getSnapshot() { return new ArrayList<>(); }
  public Uri getFileUri(long id) { return null; }
  public void addListener(Listener l) {} public void removeListener(Listener l) {}
}
