package com.elvenia.mobileapp;

// 头像 URL 对象
class ResourceAvatarUrls {
    /**
     * Read directly under the JSON name m.
     */
    public String m; // 中等头像 URL
}
