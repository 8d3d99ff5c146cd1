/*
 * Turns a plist-style XML document into a list of TemplateDefine items. Each dict element opens a
 * new item, the text of a string element inside it becomes the item's name, and a true or false
 * element sets its required flag. startElement records the latest tag in preTag, which characters
 * reads, and endElement appends the item when its dict closes. Call getTemplateDefines after
 * parsing.
 */
package com.dorvevo.domain;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLContentHandler extends DefaultHandler {
    public List<TemplateDefine> getTemplateDefines(){
        return templates;
    };
    private List<TemplateDefine> templates;
    private TemplateDefine templateDefine;
    private String preTag;
    public void startDocument()
            throws SAXException
    {
        templates = new ArrayList<TemplateDefine>();

    }

    /**
     * Text is only taken while an item is open and the last started tag was string; chunks that
     * begin with a newline or a space are skipped as formatting whitespace. If the parser splits
     * one string's text over several calls, the last chunk is the one kept.
     */
    public void characters(char ch[], int start, int length)
            throws SAXException
    {
        if (templateDefine != null){
            String sTemp = new String(ch, start, length);
            if ("string".equals(preTag) && ch[start] !='\n' && ch[start] != ' ' ){
                templateDefine.setName(sTemp);
            }
        }
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException
    {
        if ("dict".equals(localName)){
            templateDefine = new TemplateDefine();
        }
        preTag = localName;
    }

    /**
     * The null checks skip a closing dict that has no open item, and they ignore true or false
     * outside a dict.
     */
    public void endElement(String uri, String localName, String name)
            throws SAXException
    {
        if("dict".equals(localName)) {
            if (templateDefine != null ) {
                templates.add(templateDefine);
                templateDefine = null;
                preTag = null;
            }
        }else if("true".equals(localName)){

            if (templateDefine != null ) {
                templateDefine.setRequire(true);
            }
        }
        else if("false".equals(localName)){

            if (templateDefine != null ) {
                templateDefine.setRequire(false);
            }
        }

    }
}
