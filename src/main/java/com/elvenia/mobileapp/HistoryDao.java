/*
 * Room data-access interface for the history_items table: REPLACE inserts keep one row per type
 * and itemId and overwrite its visitTime, both list queries return rows newest first, and every
 * method runs blocking on the calling thread in HistoryDao_Impl.
 */
package com.elvenia.mobileapp;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface HistoryDao {

    // 插入或更新记录（无冲突时插入，有冲突时替换）
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrUpdate(HistoryItemEntity item);

    // 更新现有记录
    @Update
    void updateItem(HistoryItemEntity item);

    // 按页查询历史记录，支持分页（按时间倒序）
    @Query("SELECT * FROM history_items ORDER BY visitTime DESC LIMIT :limit OFFSET :offset")
    List<HistoryItemEntity> getHistoryByPage(int limit, int offset);

    // 获取所有历史记录，按访问时间倒序排列
    @Query("SELECT * FROM history_items ORDER BY visitTime DESC")
    List<HistoryItemEntity> getAllOrderedByTime();

    // 根据类型和项目ID查询某条历史记录
    @Query("SELECT * FROM history_items WHERE type = :type AND itemId = :itemId LIMIT 1")
    HistoryItemEntity getHistoryItem(String type, int itemId);

    // 删除所有历史记录
    @Query("DELETE FROM history_items")
    void deleteAllHistory();
}
