package com.selrovik.foodcare.util.saxrssreader;

import java.util.ArrayList;

/**
 * The items of an RSS feed, in document order.
 */
public class RssFeed {

    ArrayList<RssItem> rssItems = new ArrayList<RssItem>();

    public ArrayList<RssItem> getRssItems() {
        return rssItems;
    }
}
