package com.elvenia.mobileapp;

import com.google.gson.annotations.SerializedName;

/**
 * 表示一个论坛帖子的数据类，包含与帖子相关的所有信息。
 */
class Thread {
    /**
     * 帖子的唯一标识符。
     * 对应 JSON 中的 "thread_id" 字段。
     */
    @SerializedName("thread_id")
    public int threadId;

    /**
     * 浏览量，表示该帖子被查看的次数。
     * 对应 JSON 中的 "view_count" 字段。
     */
    @SerializedName("view_count")
    public int viewCount;

    /**
     * 该帖子的回复数量。
     * 对应 JSON 中的 "reply_count" 字段。
     */
    @SerializedName("reply_count")
    public int replyCount;

    /**
     * 帖子的发布日期（时间戳）。
     * 对应 JSON 中的 "post_date" 字段。
     */
    @SerializedName("post_date")
    public long postDate;

    /**
     * 用户详细信息对象，表示帖子的发布者。
     * 对应 JSON 中的 "User" 字段。
     */
    @SerializedName("User")
    public User user;

    /**
     * 帖子的标题。
     * 对应 JSON 中的 "title" 字段。
     */
    @SerializedName("title")
    public String title;

    /**
     * 帖子的前缀（如分类标签等）。
     * 对应 JSON 中的 "prefix" 字段。
     */
    @SerializedName("prefix")
    public String prefix;

    /**
     * 帖子的前缀 ID，表示帖子所属的分类。
     * 对应 JSON 中的 "prefix_id" 字段。
     */
    @SerializedName("prefix_id")
    public int prefixId;

    /**
     * 帖子的查看 URL，用于跳转到帖子详情页面。
     * 对应 JSON 中的 "view_url" 字段。
     */
    @SerializedName("view_url")
    public String viewUrl;

    /**
     * 是否置顶该帖子（字符串形式表示）。
     * 对应 JSON 中的 "sticky" 字段。
     */
    @SerializedName("sticky")
    public String isPostPinned;
}
