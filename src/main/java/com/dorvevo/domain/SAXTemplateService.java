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

    private static void parse(InputStream inStream, DefaultHandler handler) throws Exception
    {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        SAXParser saxParser = spf.newSAXParser();
        saxParser.parse(inStream, handler);
    }

    /**
     * The template list of TemplateDefine.plist.xml.
     */
    public static List<TemplateDefine> readXml(InputStream inStream) throws Exception
    {
        XMLContentHandler handler = new XMLContentHandler();
        parse(inStream, handler);
        return handler.getTemplateDefines();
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
        BookInfoContentHandler handler = new BookInfoContentHandler();
        parse(inStream, handler);
        return handler.getTitle();
    }

    public static String readLogo(InputStream inStream) throws Exception
    {
        BookInfoContentHandler handler = new BookInfoContentHandler();
        parse(inStream, handler);
        return handler.getBookLogo();
    }

    public static String readMenu(InputStream inStream) throws Exception
    {
        BookInfoContentHandler handler = new BookInfoContentHandler();
        parse(inStream, handler);
        return handler.getMenu();
    }

    public static String readBgImage(InputStream inStream) throws Exception
    {
        BookInfoContentHandler handler = new BookInfoContentHandler();
        parse(inStream, handler);
        return handler.getBg();
    }

    /**
     * Image and destination pairs of data/buttons.xml, as ButtonsContentHandler keeps them.
     */
    public static List<String> readButtons(InputStream inStream) throws Exception
    {
        ButtonsContentHandler handler = new ButtonsContentHandler();
        parse(inStream, handler);
        return handler.getButtons();
    }

    public static List<String> readHotlinks(InputStream inStream) throws Exception
    {
        LinksInfoContentHandler handler = new LinksInfoContentHandler();
        parse(inStream, handler);
        return handler.getHotlinks();
    }

    public static List<String> readVideos(InputStream inStream) throws Exception
    {
        return readSources(inStream, "video");
    }

    public static List<String> readSounds(InputStream inStream) throws Exception
    {
        return readSources(inStream, "sound");
    }

    private static List<String> readSources(InputStream inStream, String element) throws Exception
    {
        SourcesContentHandler handler = new SourcesContentHandler(element);
        parse(inStream, handler);
        return handler.getSources();
    }
}
