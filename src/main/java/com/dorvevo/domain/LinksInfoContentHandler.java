/*
 * Gathers the destination attribute of each hotlink element that begins with content, in document
 * order, during a SAX parse; the list is replaced at each startDocument.
 */
package com.dorvevo.domain;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LinksInfoContentHandler extends DefaultHandler{
  private ArrayList<String> hotlinks;
    public ArrayList<String> getHotlinks(){return hotlinks;};

    public void startDocument()
            throws SAXException
    {
        hotlinks = new ArrayList<String>();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException
    {
        if("hotlink".equals(localName)){
            String sDest = attributes.getValue("","destination");
            // The null check runs first, so startsWith is never called on a missing attribute;
            // e.g. content/pages/p1 is kept and pages/p1 is dropped.
            boolean bLink = (sDest!=null);
            bLink = bLink && sDest.startsWith("content");
                if (bLink)hotlinks.add(sDest);

        }
    }
}
