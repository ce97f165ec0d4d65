/*
 * A container that renders its children only when its condition holds. The condition is either the
 * loop-position key or a truthy data value.
 */
package com.brinonix.services.server.db.template.element.tag;

import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.db.template.element.VariableMap;

public class If extends Conditional {

    public If(String value, Tag parent) {
        super(value, parent);
    }

    public boolean isContainer() {
        return true;
    }

    public String getName() {
        return "TMPL_IF";
    }

    public String render(VariableMap data) {
        if (FIRST.equals(value)) {
            return first() ? super.render(data) : "";
        }
        else if (LAST.equals(value)) {
            return last() ? super.render(data) : "";
        }
        else {
            // The value is looked up in the map and converted by TextUtils.toBoolean, with false
            // given as the fallback.
            return TextUtils.toBoolean(data.get(value), false) ?
                super.render(data) : "";
        }
    }
}
