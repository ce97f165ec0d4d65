/*
 * A container that renders its children once for each map in a VariableMapList stored under its
 * value. During each pass, the row index and row count stay readable to nested conditionals.
 */
package com.brinonix.services.server.db.template.element.tag;

import com.brinonix.services.server.db.template.element.Element;
import com.brinonix.services.server.db.template.element.VariableMap;
import com.brinonix.services.server.db.template.element.VariableMapList;

public class Loop extends Tag {

    /**
     * Iteration state that nested If and Unless read through isFirst and isLast during render. It
     * is valid only while render runs.
     */
    private int index = 0;
    private int size = 0;
    
    public Loop(String value, Tag parent) {
        super(value, parent);
    }

    public boolean isContainer() {
        return true;
    }

    public String getName() {
        return "TMPL_LOOP";
    }

    public String render(VariableMap data) {
        // The assignment inside the condition briefly stores the child count. It is overwritten by
        // the row count below.
        if ((innerElements == null) ||
            ((size = innerElements.size()) == 0)) 
        {
            return "";
        }
        
        Object o = data.get(value);
        
        if (!(o instanceof VariableMapList)) {
            // A value that is not a VariableMapList renders as a marker. A missing key, for
            // example, gives "TMPL_LOOP[null]".
            return "TMPL_LOOP[" + String.valueOf(o) + "]";    
        }
        
        VariableMapList maps = (VariableMapList) o;
        
        if ((size = maps.size()) == 0) {
            return "";
        }
        
        StringBuilder sb = new StringBuilder();

        index = 0;
    
        while (index < size) {
            VariableMap map = maps.get(index);
            
            // Children receive only the current row's map, not the outer data.
            for (Element elly : innerElements) {
                sb.append(elly.render(map));
            }
            index++;
        }
        return sb.toString();
    }

    public boolean isFirst() {
        return index == 0;   
    }
    
    public boolean isLast() {
        // With 3 rows, this is true when index is 2.
        return index == (size - 1);
    }
}
