package com.dorvevo.domain;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps the source path of each element of one name (video, sound), in document order. A missing
 * attribute is kept as null.
 */
public class SourcesContentHandler extends DefaultHandler {
    private final String element;
    private ArrayList<String> sources;
    public SourcesContentHandler(String element){this.element=element;}
    public ArrayList<String> getSources(){return sources;};

    /**
     * A fresh list is made per document, and getSources returns null before any parse.
     */
    public void startDocument()
            throws SAXException
    {
        sources = new ArrayList<String>();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException
    {
        if(element.equals(localName)){
            sources.add(attributes.getValue("","source"));
        }
    }
}
