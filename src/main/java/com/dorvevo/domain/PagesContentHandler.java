package com.dorvevo.domain;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds one PageTemplateDefine per page element, from its source and thumb attributes. Either
 * may be null.
 */
public class PagesContentHandler extends DefaultHandler {
    private List<PageTemplateDefine> pages;
    public List<PageTemplateDefine> getPages(){return pages;};

    /**
     * The list is recreated per document, and getPages returns null before any parse.
     */
    public void startDocument()
            throws SAXException
    {
        pages = new ArrayList<PageTemplateDefine>();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException
    {
        if("page".equals(localName)){
            PageTemplateDefine page = new PageTemplateDefine();
            page.setSource(attributes.getValue("","source"));
            page.setThumb(attributes.getValue("","thumb"));
            pages.add(page);
        }
    }
}
