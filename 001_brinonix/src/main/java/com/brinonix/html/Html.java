/*
 * Abstract base for objects that render themselves as HTML strings: subclasses supply getHtml,
 * toString returns it, and addProperty writes escaped attributes into a builder.
 */
package com.brinonix.html;

public abstract class Html {
    protected String onclick;
    protected String onmouseover;
    protected String onmouseout;

    /**
     * Returns HTML code string
     *
     * @return HTML code
     */
    public abstract String getHtml();

    @Override
    public String toString() {
        return getHtml();
    }

    /**
     * Appends nothing for a null, empty or whitespace-only value, so unset attributes are left
     * out; ("title", "a\"b") appends ` title="a&quot;b"`.
     */
    public void addProperty(StringBuilder sb, String propName, String propValue) {
        if (propValue != null && !"".equals(propValue) && !propValue.matches("^\\s*$"))
            sb.append(" " + propName + "=\"" + escapeHtml(propValue) + "\"");
    }

    /**
     * Replaces the five characters & < > " ' with entities; null passes through as null.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return null;
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
