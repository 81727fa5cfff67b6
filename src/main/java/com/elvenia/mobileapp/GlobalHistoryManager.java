/*
 * Writes visit records to the history_items table through HistoryDao, queuing each write on one
 * background thread so callers never wait on the database. The manager is a process-wide singleton
 * created from the first context passed to getInstance; later contexts are ignored.
 */
package com.elvenia.mobileapp;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records visited threads and resources in the history_items table, off the main thread.
 */
public class GlobalHistoryManager {
    private static GlobalHistoryManager instance;
    private final HistoryDao historyDao;
    /**
     * One thread runs writes in the order they were queued, so two visits to the same item are
     * applied in call order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private GlobalHistoryManager(Context context) {
        historyDao = AppDatabase.getInstance(context).historyDao();
    }

    public static synchronized GlobalHistoryManager getInstance(Context context) {
        if (instance == null) {
            instance = new GlobalHistoryManager(context);
        }
        return instance;
    }

    // 记录一次访问：已有记录时只刷新访问时间
    public void addOrUpdateHistory(String type, int itemId) {
        // The time is taken on the caller's thread, so a queued write records when the visit
        // happened, not when the write ran.
        long visitTime = System.currentTimeMillis();
        executor.execute(() -> historyDao.insertOrUpdate(new HistoryItemEntity(type, itemId, visitTime)));
    }
}
