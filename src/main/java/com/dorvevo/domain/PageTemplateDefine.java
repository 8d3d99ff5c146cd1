/*
 * Mutable holder pairing a page source with its thumbnail; both stay null until set.
 */
package com.dorvevo.domain;

public class PageTemplateDefine {
    private String source;
    private String thumb;
    public void setSource(String s){source = s; };
    public void setThumb(String t){thumb = t; };
    public String getSource(){return source; };
    public String getThumb(){return thumb; };

}
