package com.elvenia.mobileapp;

/**
 * Field names match the JSON keys directly; this type is kept separate from User.
 */
class User1 {
    public String username;
    public AvatarUrls1 avatar_urls;
}
