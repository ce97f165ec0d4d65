/*
 * Base for template tags: holds the tag's value, its parent and its child list. By default it
 * renders by joining its children's output in order.
 */
package com.brinonix.services.server.db.template.element.tag;

import com.brinonix.services.server.db.template.element.Element;
import com.brinonix.services.server.db.template.element.ElementList;
import com.brinonix.services.server.db.template.element.VariableMap;

public abstract class Tag extends Element {
    
    protected String value;
    protected Tag parent; 
    
    /**
     * The parent is kept so that conditionals can reach an enclosing Loop. The child list is
     * created here for every tag.
     */
    public Tag(String value, Tag parent) {
        
        this.value = value;
        this.parent = parent;
        this.innerElements = new ElementList();
    }
    
    public abstract boolean isContainer();
    
    /**
     * Each child renders against the same map. Container subclasses call this to decide whether to
     * output their body.
     */
    public String render(VariableMap data) {
        StringBuffer sb = new StringBuffer();
        
        for (Element elly : innerElements) {
            sb.append(elly.render(data));    
        }
        return sb.toString();    
    }
    
    public String toString() {
        return getName() + ":" + value;
    }
    
    /**
     * Package-private accessor for the child list.
     */
    ElementList innerElements() {
        return innerElements;    
    }
    
    
}
