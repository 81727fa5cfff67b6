package com.elvenia.mobileapp;

/**
 * One node of the forum's node list (category, forum or link forum); field names match the JSON
 * keys directly.
 */
public class Node {
    public int node_id;
    public String title;
    public String description;
    /**
     * Compared with the exact literal "Category" in MainActivity.loadNodes, so case matters.
     */
    public String node_type_id;
    public boolean display_in_list;
    public String view_url;
    public TypeData type_data;
}
