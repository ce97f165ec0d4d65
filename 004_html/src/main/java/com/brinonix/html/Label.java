/*
 * Renders a text as a span with class label, escaping the text so markup characters show as
 * literal text; setText replaces the text before the next render.
 */
package com.brinonix.html;

public class Label extends Html {

	private String text;

	public Label(String text) {
		this.text = text;
	}

	@Override
	public String getHtml() {
		return new StringBuilder("<span class=\"label\">")
				.append(escapeHtml(text))
				.append("</span>")
				.toString();
	}

	// encodes the characters that have a special meaning in html
	private static String escapeHtml(String s) {
		// Null gives null, which StringBuilder.append writes as the four characters null.
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length());
		// Each character is mapped once, e.g. "a<b" becomes "a&lt;b" and an existing "&amp;"
		// becomes "&amp;amp;".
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
	public void setText(String text) {
		this.text = text;
	}

}
