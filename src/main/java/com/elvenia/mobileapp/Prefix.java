package com.elvenia.mobileapp;

/**
 * One thread prefix of a forum's type_data; field names match the JSON keys directly.
 */
public class Prefix {
    /**
     * Gson maps by exact field name here, so renaming a field breaks parsing.
     */
    public int prefix_id;
    public String title;
}
