/*
 * Renders an optgroup element as a self-closed tag whose label attribute holds the escaped group
 * label, e.g. Fruit gives <optgroup label="Fruit"/>.
 */
package com.brinonix.html;

public class OptGroup extends Html {

public String label;
	
	public OptGroup(String label) {
		this.label = label;
	}

	@Override
	public String getHtml() {
		// Escaping the quote keeps the label inside the attribute: a"b becomes a&quot;b.
		return new StringBuilder("<optgroup label=\"")
			.append(escapeHtml(label)).append("\"/>").toString();
	}

	// encodes the characters that have a special meaning in html
	private static String escapeHtml(String s) {
		// A null label returns null, so the attribute reads label="null".
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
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
