/*
 * Base node of a template tree: each element renders itself against a variable map and reports a
 * name.
 */
package com.brinonix.services.server.db.template.element;

public abstract class Element {
    
    /**
     * Tag's constructor fills this list. Text never sets it, so calling add on a Text fails.
     */
    protected ElementList innerElements;
    
    public abstract String render(VariableMap data);
    
    public abstract String getName();
    
    public void add(Element e) {
        innerElements.add(e);
        
    }
}
