/*
 * Gson-mapped holder for a username and its avatar URLs, keyed by JSON names.
 */
package com.elvenia.mobileapp;

import com.google.gson.annotations.SerializedName;

class User {
    @SerializedName("username")
    public String username;

    @SerializedName("avatar_urls")
    public AvatarUrls avatarUrls;
}
