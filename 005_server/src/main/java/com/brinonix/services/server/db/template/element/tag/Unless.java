/*
 * Inverse of If: it renders its children only when the loop-position test or the data value is
 * false.
 */
package com.brinonix.services.server.db.template.element.tag;

import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.db.template.element.VariableMap;

public class Unless extends Conditional {

    public Unless(String value, Tag parent) {
        super(value, parent);
    }

    public boolean isContainer() {
        return true;
    }

    public String getName() {
        return "TMPL_UNLESS";
    }

    public String render(VariableMap data) {
        if (FIRST.equals(value)) {
            // The body is skipped on the first row, and rendered on other rows and outside loops.
            return first() ? "" : super.render(data);
        }
        else if (LAST.equals(value)) {
            return last() ? "" : super.render(data);
        }
        else {
            return !TextUtils.toBoolean(data.get(value), false) ?
                super.render(data) : "";
        }
    }
}
