/*
 * Root container of a parsed template, with no value or parent. Its empty name gives the closing
 * pattern "</>".
 */
package com.brinonix.services.server.db.template;

import com.brinonix.services.server.db.template.element.tag.Tag;

public class Template extends Tag {
    
    Template() {
        super(null, null);
    }

    public boolean isContainer() {
        return true;
    }

    public String getName() {
        return "";
    }
}
