/*
 * Keeps one Room database per process, stored in the file app_database with HistoryItemEntity as
 * its only entity, and hands out its HistoryDao. The database is built on first request from the
 * application context, so no activity is held by the singleton.
 */
package com.elvenia.mobileapp;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's Room database (history_items); AppDatabase_Impl is its generated implementation.
 */
@Database(entities = {HistoryItemEntity.class}, version = 1)
public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase instance;

    public abstract HistoryDao historyDao();

    public static AppDatabase getInstance(Context context) {
        // Double-checked locking: the volatile field lets later calls return without locking, and
        // the second check inside the lock stops two threads that both saw null from building two
        // databases.
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, "app_database").build();
                }
            }
        }
        return instance;
    }
}
