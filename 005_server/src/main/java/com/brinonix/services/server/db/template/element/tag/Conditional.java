/*
 * Base for If and Unless, adding tests for the position of the enclosing loop.
 */
package com.brinonix.services.server.db.template.element.tag;

/**
 * A TMPL class which is conditional (if, unless)
 **/

public abstract class Conditional extends Tag {

    /**
     * When a conditional's value equals one of these keys, it tests the loop position instead of
     * reading data.
     */
    protected static final String LAST  = "_last_";
    protected static final String FIRST = "_first_";

    public Conditional(String value, Tag parent) {
        super(value, parent);
    }

    /**
     * This is true only when the direct parent is a Loop that is on its first row. Outside a loop
     * it is false.
     */
    protected boolean first() {
        return (parent instanceof Loop) && ((Loop)parent).isFirst();
    }

    protected boolean last() {
        return (parent instanceof Loop) && ((Loop)parent).isLast();
    }
}
