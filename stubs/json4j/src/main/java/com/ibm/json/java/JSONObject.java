// Stand-in for JSON4J's JSONObject (not served): a map that serialises itself as JSON text.
package com.ibm.json.java;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSONObject extends HashMap<String, Object> {

    /**
     * Writes this object as JSON text.
     * @param verbose true to put each member and element on its own indented line
     */
    public String serialize(boolean verbose) throws IOException {
        StringBuilder out = new StringBuilder();
        write(this, out, verbose ? "\n" : "");
        return out.toString();
    }

    private static void write(Object value, StringBuilder out, String indent) {
        if (value instanceof Map || value instanceof List) {
            boolean map = value instanceof Map;
            Collection<?> items = map ? ((Map<?, ?>) value).entrySet() : (List<?>) value;
            String inner = indent.isEmpty() ? "" : indent + "  ";
            String separator = "";
            out.append(map ? '{' : '[');
            for (Object item : items) {
                out.append(separator).append(inner);
                separator = ",";
                if (map) {
                    quote(String.valueOf(((Map.Entry<?, ?>) item).getKey()), out);
                    out.append(':');
                    item = ((Map.Entry<?, ?>) item).getValue();
                }
                write(item, out, inner);
            }
            out.append(items.isEmpty() ? "" : indent).append(map ? '}' : ']');
        } else {
            // Here every value that is not a Map or List is written as a quoted string from
            // toString(), numbers and booleans included, and a null value throws. JSON4J writes
            // numbers, booleans and null as JSON literals.
            quote(value.toString(), out);
        }
    }

    private static void quote(String text, StringBuilder out) {
        out.append('"');
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\' || c == '/') {
                out.append('\\').append(c);
            } else if (c < ' ') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }
}
