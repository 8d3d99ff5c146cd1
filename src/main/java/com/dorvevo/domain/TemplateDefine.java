/*
 * Mutable holder for one template item's name and required flag, filled in by XMLContentHandler
 * while parsing.
 */
package com.dorvevo.domain;

public class TemplateDefine {
    private String item_name;
    private boolean require;
    public void setName(String n){item_name = n; };
    public void setRequire(boolean r){require = r; };
    public String getName(){return item_name; };
    public boolean getRequire(){return require; };

}
