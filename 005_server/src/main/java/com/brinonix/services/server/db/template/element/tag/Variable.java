/*
 * A leaf tag that outputs the string value stored under its name in the data map.
 */
package com.brinonix.services.server.db.template.element.tag;

import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.db.template.element.VariableMap;

public class Variable extends Tag {
   
    public Variable(String value, Tag parent) {
        super(value, parent);
    }
    
    public String render(VariableMap data) {
        // The value is cast to String, so any other type throws ClassCastException. A null or
        // empty value renders as "".
        return TextUtils.isEmpty((String)data.get(value)) ?
            "" : (String) data.get(value);
    }

    public boolean isContainer() {
        return false;
    }
    
    public String getName() {
        return "TMPL_VAR"; 
    }

}
