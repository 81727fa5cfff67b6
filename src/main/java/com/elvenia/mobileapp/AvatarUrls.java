/*
 * Gson model with the medium avatar URL, read from key "m".
 */
package com.elvenia.mobileapp;

import com.google.gson.annotations.SerializedName;

class AvatarUrls {
    @SerializedName("m")
    public String medium;
}
