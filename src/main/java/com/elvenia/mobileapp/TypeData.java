/*
 * Plain fields for two counts, a link URL and a list of Prefix entries.
 */
package com.elvenia.mobileapp;

import java.util.List;

public class TypeData {
    public int discussion_count;
    public int message_count;
    public String link_url;
    public List<Prefix> prefixes;
}
