package com.brinonix.html;

public abstract class Html {

	// onsomething properties
	protected String onclick;
	protected String onmouseover;
	protected String onmouseout;
	
	// abstract method for obtaining the html
	public abstract String getHtml();

	// basis method
	@Override
	public String toString() {
		// Lets any element be printed or concatenated directly as its markup.
		return getHtml();
	}

	// appends name="value" unless the value is null or blank
	public void addProperty(StringBuilder sb, String property, String value) {
		// Null, empty and whitespace-only values add nothing, e.g. " " is skipped; a"b gives `
		// id="a&quot;b"`.
		if (value != null && !"".equals(value) && !value.matches("^\\s*$")) {
			// The leading space separates this attribute from the tag name or previous attribute.
			sb.append(new StringBuilder(" ").append(property).append("=\"").append(escapeHtml(value)).append("\"").toString());
		}
	}

	// gives the package's newer renderers the escaper below
	static String escape(String s) {
		return escapeHtml(s);
	}

	// encodes the characters that have a special meaning in html
	private static String escapeHtml(String s) {
		// Null passes through unchanged; each character is mapped once, e.g. "a<b" becomes
		// "a&lt;b".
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
