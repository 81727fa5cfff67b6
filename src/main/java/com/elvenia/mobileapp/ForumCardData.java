/*
 * Plain data for one forum card; link entries set isLinkForum and carry targetUrl.
 */
package com.elvenia.mobileapp;

public class ForumCardData {
    public String forumTitle;
    public String forumDescription;
    public int nodeId;
    public int discussionCountSum;
    public int messageCountSum;
    // 用于处理混合列表中的链接
    public boolean isLinkForum;
    public String targetUrl;
}
