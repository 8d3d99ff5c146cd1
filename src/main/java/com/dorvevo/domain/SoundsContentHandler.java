package com.dorvevo.domain;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps the source path of each sound element, in document order. A missing attribute is kept as
 * null.
 */
public class SoundsContentHandler extends DefaultHandler {
    private ArrayList<String> sounds;
    public ArrayList<String> getSounds(){return sounds;};

    /**
     * A fresh list is made per document, and getSounds returns null before any parse.
     */
    public void startDocument()
            throws SAXException
    {
        sounds = new ArrayList<String>();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException
    {
        if("sound".equals(localName)){
            sounds.add(attributes.getValue("","source"));
        }
    }
}
