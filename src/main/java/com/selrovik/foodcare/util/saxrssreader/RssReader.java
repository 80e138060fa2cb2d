package com.selrovik.foodcare.util.saxrssreader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads an RSS 2.0 feed with SAX: rss > channel > item, each item with title, link, start and end.
 */
public class RssReader {

    /**
     * Downloads and parses the feed. Blocks, so it must run off the UI thread.
     */
    public static RssFeed read(URL url) throws SAXException, IOException, ParserConfigurationException {
        RssHandler handler = new RssHandler();
        InputStream in = url.openStream();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
        } finally {
            in.close();
        }
        return handler.feed;
    }

    /**
     * Collects element text only inside an item; channel-level elements are skipped.
     */
    static class RssHandler extends DefaultHandler {
        RssFeed feed = new RssFeed();
        RssItem item;
        StringBuilder text = new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if ("item".equals(name(localName, qName))) {
                item = new RssItem();
            }
            text.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (item == null) {
                return;
            }
            String name = name(localName, qName);
            String value = text.toString().trim();
            if ("item".equals(name)) {
                feed.rssItems.add(item);
                item = null;
            } else if ("title".equals(name)) {
                item.title = value;
            } else if ("link".equals(name)) {
                item.link = value;
            } else if ("start".equals(name)) {
                item.start = value;
            } else if ("end".equals(name)) {
                item.end = value;
            }
            text.setLength(0);
        }

        /**
         * Without namespace awareness the parser gives the name only as qName.
         */
        String name(String localName, String qName) {
            return localName != null && localName.length() > 0 ? localName : qName;
        }
    }
}
