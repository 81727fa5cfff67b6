package com.elvenia.mobileapp;

/**
 * Plain holder with the same three fields as the entity. It does no validation, so type may be
 * null and visitTime takes any long value.
 */
public class HistoryItem {
    private String type;
    private int itemId;
    private long visitTime;

    public HistoryItem(String type, int itemId, long visitTime) {
        this.type = type;
        this.itemId = itemId;
        this.visitTime = visitTime;
    }

    // Getter 和 Setter 方法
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

    public void setType(String type) {
        this.type = type;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }
}
