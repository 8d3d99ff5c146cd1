/*
 * Collects book-level display settings during a SAX parse: attribute values of the bookinfo,
 * bookLogo and bottommenu elements are stored in fields and read back through the getters after
 * parsing.
 */
package com.dorvevo.domain;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BookInfoContentHandler extends DefaultHandler {
    private String title;
    private String logo;
    private String menu;
    private String bgimage;
    public String getTitle(){return title;};
    public String getBookLogo(){return logo;};
    public String getMenu(){return menu;};
    public String getBg(){return bgimage;};

    /**
     * Matches on localName, so the parser must report local names for anything to be filled; a
     * repeated element overwrites the earlier value, and a missing attribute leaves null.
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException
    {
        if("bookinfo".equals(localName)){
            title = attributes.getValue("","title");
            bgimage = attributes.getValue("","bgImage");
        }
        if("bookLogo".equals(localName)){
            logo = attributes.getValue("","url");
        }
        if("bottommenu".equals(localName)){
            menu = attributes.getValue("","background");
        }
    }
}
