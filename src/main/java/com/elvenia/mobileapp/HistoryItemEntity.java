package com.elvenia.mobileapp;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;

/**
 * One visited item of the history_items table, keyed by type plus itemId. It does no validation,
 * so visitTime takes any long value.
 */
@Entity(tableName = "history_items", primaryKeys = {"type", "itemId"})
public class HistoryItemEntity {
    // The "" default keeps the non-null key column filled when Room builds the entity with the
    // no-arg constructor before calling the setters.
    @NonNull
    private String type = "";
    private int itemId;
    private long visitTime;

    public HistoryItemEntity() {
    }

    // @Ignore makes Room use the no-arg constructor and setters; this constructor is for app code.
    @Ignore
    public HistoryItemEntity(@NonNull String type, int itemId, long visitTime) {
        this.type = type;
        this.itemId = itemId;
        this.visitTime = visitTime;
    }

    // Getter 和 Setter 方法
    @NonNull
    public String getType() {
        return type;
    }

    public int getItemId() {
        return itemId;
    }

    public long getVisitTime() {
        return visitTime;
    }

    public void setVisitTime(long visitTime) {
        this.visitTime = visitTime;
    }

    public void setType(@NonNull String type) {
        this.type = type;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }
}
