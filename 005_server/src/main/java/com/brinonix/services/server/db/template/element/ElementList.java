/*
 * An ArrayList of elements that holds a tag's children in parse order.
 */
package com.brinonix.services.server.db.template.element;

import java.util.ArrayList;

public class ElementList extends ArrayList<Element> {
    private static final long serialVersionUID = 1093280342195367300L;
}
