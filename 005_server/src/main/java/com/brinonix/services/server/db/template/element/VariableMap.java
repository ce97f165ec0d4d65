/*
 * A HashMap from variable names to values, used as the data for rendering.
 */
package com.brinonix.services.server.db.template.element;

import java.util.HashMap;

public class VariableMap extends HashMap<String,Object> {
    private static final long serialVersionUID = -2626058069407105087L;
}
