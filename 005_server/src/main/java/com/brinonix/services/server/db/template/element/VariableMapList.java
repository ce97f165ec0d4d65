/*
 * The list type that Loop requires as a loop's value, with one map per iteration.
 */
package com.brinonix.services.server.db.template.element;

import java.util.ArrayList;

public class VariableMapList extends ArrayList<VariableMap> {
    
    private static final long serialVersionUID = 8783154446534029139L;
    
}
