package com.dorvevo.domain;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Static readers for the book's xml files, each parsing one stream with one handler. The parser
 * is namespace-aware because the handlers match on localName. The stream is consumed, so each
 * read needs a fresh one. Every reader but readPages throws on a null stream or bad xml.
 */
public class SAXTemplateService {

    private static <T extends DefaultHandler> T parse(InputStream inStream, T handler) throws Exception
    {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        SAXParser saxParser = spf.newSAXParser();
        saxParser.parse(inStream, handler);
        return handler;
    }

    /**
     * The template list of TemplateDefine.plist.xml.
     */
    public static List<TemplateDefine> readXml(InputStream inStream) throws Exception
    {
        return parse(inStream, new XMLContentHandler()).getTemplateDefines();
    }

    /**
     * Pages of data/pages.xml. A parse error is only logged; the pages read so far are returned,
     * or null when parsing never started, e.g. for a null stream.
     */
    public static List<PageTemplateDefine> readPages(InputStream inStream)
    {
        PagesContentHandler handler = new PagesContentHandler();
        try {
            parse(inStream, handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handler.getPages();
    }

    public static String readTitle(InputStream inStream) throws Exception
    {
        return parse(inStream, new BookInfoContentHandler()).getTitle();
    }

    public static String readLogo(InputStream inStream) throws Exception
    {
        return parse(inStream, new BookInfoContentHandler()).getBookLogo();
    }

    public static String readMenu(InputStream inStream) throws Exception
    {
        return parse(inStream, new BookInfoContentHandler()).getMenu();
    }

    public static String readBgImage(InputStream inStream) throws Exception
    {
        return parse(inStream, new BookInfoContentHandler()).getBg();
    }

    /**
     * Image and destination pairs of data/buttons.xml, as ButtonsContentHandler keeps them.
     */
    public static List<String> readButtons(InputStream inStream) throws Exception
    {
        return parse(inStream, new ButtonsContentHandler()).getButtons();
    }

    public static List<String> readHotlinks(InputStream inStream) throws Exception
    {
        return parse(inStream, new LinksInfoContentHandler()).getHotlinks();
    }

    public static List<String> readVideos(InputStream inStream) throws Exception
    {
        return parse(inStream, new SourcesContentHandler("video")).getSources();
    }

    public static List<String> readSounds(InputStream inStream) throws Exception
    {
        return parse(inStream, new SourcesContentHandler("sound")).getSources();
    }
}
