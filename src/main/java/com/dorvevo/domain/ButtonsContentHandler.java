/*
 * Gathers the image and destination attributes of every button element into one flat list during a
 * SAX parse; the list is rebuilt at each document start.
 */
package com.dorvevo.domain;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ButtonsContentHandler extends  DefaultHandler {
    private ArrayList<String> buttonsList;
    public ArrayList<String> getButtons(){return buttonsList;};

    public void startDocument()
            throws SAXException
    {
        buttonsList = new ArrayList<String>();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException
    {
        if("button".equals(localName)){
            String sImage = attributes.getValue("","image");
            String sDest = attributes.getValue("","destination");
            // Pairs sit side by side, with index 2k holding the image and 2k+1 the destination,
            // nulls included, so the list length is always even.
            buttonsList.add(sImage);
            buttonsList.add(sDest);
        }
    }
}
