package com.dorvevo.domain;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps the source path of each video element, in document order. A missing attribute is kept as
 * null.
 */
public class VideosContentHandler extends DefaultHandler {
    private ArrayList<String> videos;
    public ArrayList<String> getVideos(){return videos;};

    /**
     * A fresh list is made per document, and getVideos returns null before any parse.
     */
    public void startDocument()
            throws SAXException
    {
        videos = new ArrayList<String>();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException
    {
        if("video".equals(localName)){
            videos.add(attributes.getValue("","source"));
        }
    }
}
