/*
 * Plain mutable record of one download: identity, byte progress, source and local locations, and
 * extra request headers.
 */
package com.elvenia.mobileapp;

import java.util.HashMap;
import java.util.Map;

public class DownloadItem {
    public long id;
    public String title;
    public int status;
    public long totalSize;
    public long downloadedSize;
    public String localUri;
    public String uri;
    public Map<String, String> headers = new HashMap<>();

}
