package com.selrovik.foodcare.util.saxrssreader;

/**
 * One item of an RSS feed. start and end are the texts of the item's start and end elements
 * (yyyy-MM-dd HH:mm:ss); an element the item lacks leaves its value empty (an event without an
 * end has no end element).
 */
public class RssItem {

    String title = "";
    String link = "";
    String start = "";
    String end = "";

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
