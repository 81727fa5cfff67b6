/*
 * Gson model for one forum section, mapping snake_case JSON keys onto fields.
 */
package com.elvenia.mobileapp;

import com.google.gson.annotations.SerializedName;

// 用于解析论坛列表中的单个分区
class Forum {
    @SerializedName("node_id")
    public int nodeId;

    @SerializedName("title")
    public String title;

    @SerializedName("type_data")
    public TypeData typeData;
}
