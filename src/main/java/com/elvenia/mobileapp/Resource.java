package com.elvenia.mobileapp;

/**
 * One downloadable resource as the site's API gives it; field names match the JSON keys directly.
 */
public class Resource {
    public String title;
    public String tag_line;
    public long resource_date;
    public String icon_url;
    /**
     * User and Category are capitalised to match the JSON keys, because Gson maps by exact field
     * name.
     */
    public ResourceUser User;
    public Node Category;
    public double rating_avg;
    public String price;
    public String xfa_rmmp_amount;
    public String xfa_rmmp_type;
    public int xfa_rmmp_purchases;
    public int download_count;
    public String version;
    public String prefix;
    public String view_url;
}
