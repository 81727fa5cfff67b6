package com.elvenia.mobileapp;

/**
 * The author of a Resource; field names match the JSON keys directly, unlike User.
 */
class ResourceUser {
    public String username;
    /**
     * Left null when the JSON has no avatar_urls object.
     */
    public ResourceAvatarUrls avatar_urls;
}
