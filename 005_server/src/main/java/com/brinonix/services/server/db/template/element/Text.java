/*
 * A leaf node that holds literal template text and renders that text unchanged.
 */
package com.brinonix.services.server.db.template.element;

import com.brinonix.services.common.text.TextUtils;

public class Text extends Element {
    
    private String value;
    
    public Text(String value) {
        this.value = value;
    }

    public String render(VariableMap data) {
        // A null or empty value renders as an empty string.
        return TextUtils.isEmpty(value) ? "" : value;
    }
    
    public String getName() {
        return "TEXT";    
    }
    
    public String toString() {
        return getName() + ":" + value;    
    }
}
