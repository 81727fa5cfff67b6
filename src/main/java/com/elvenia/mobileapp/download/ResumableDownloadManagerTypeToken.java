package com.elvenia.mobileapp.download;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import com.elvenia.mobileapp.DownloadItem;

// Gson type token for deserializing the stored list of download entries.
class ResumableDownloadManagerTypeToken
        extends TypeToken<List<DownloadItem>>
{

    /**
     * The subclass exists so Gson can read the full generic type List<DownloadItem> at runtime despite
     * erasure.
     */
    public ResumableDownloadManagerTypeToken(ResumableDownloadManager downloadManager)
    {
        manager = downloadManager;
    }

    /**
     * Held only by this instance; nothing reads it.
     */
    final ResumableDownloadManager manager;
}
