/*
 * Renders an optgroup element whose label attribute is the escaped label field.
 */
package com.brinonix.html;

public class OptGroup extends Html {

	public String label;
	
    public OptGroup(String label) {
        this.label = label;
    }
	
	@Override
	public String getHtml() {
		// A null label makes escapeHtml return null, which the concatenation writes as the text
		// "null".
		return "<optgroup label=\""+escapeHtml(label)+"\"/>";
	}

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
