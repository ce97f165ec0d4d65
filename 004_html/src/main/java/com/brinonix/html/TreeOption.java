package com.brinonix.html;

/**
 * Renders one tree row as a list item; subclasses supply the indent style and input control.
 */
public abstract class TreeOption extends FakeOption {

	// instance variables
	protected int indent;
	protected String clazz;
	protected String id;
	/**
	 * Hides the inherited onclick field; setOnClick and getHtml below both use this one.
	 */
	protected String onclick;
	protected String ondoubleclick;

	// constructor
	public TreeOption(String value, String label, boolean selected, String inputType) {
		super(value, label, selected, inputType);
	}

	// property setters
	public void setIndent(int indent) {
		this.indent = indent;
	}
	public void setClass(String clazz) {
		this.clazz = clazz;
	}
	public void setId(String id) {
		this.id = id;
	}
	@Override
	public void setOnClick(String onclick) {
		this.onclick = onclick;
	}


	public void setOnDoubleClick(String ondoubleclick) {
		this.ondoubleclick = ondoubleclick;
	}

	// abstract methods
	public abstract String getIndent();

	/**
	 * Method getHtml.
	 * @return String
	 * @see com.brinonix.html.Html#getHtml()
	 */
	@Override
	public String getHtml() {
		// create the StringBuilder
		StringBuilder sb = new StringBuilder();
		// the wrapper list item with the indent, id, class, and the onclick
		// and ondoubleclick properties
		sb.append("<li ");
		// Attributes that are null or blank are left out by addProperty.
		addProperty(sb, "id", id);
		addProperty(sb, "class", clazz);
		addProperty(sb, "onclick", onclick);
		addProperty(sb, "ondblclick", ondoubleclick);
		addProperty(sb, "style", getIndent());
		// Order inside the item: input control, hidden input carrying value, then label span.
		sb.append(" >");
		// and the input element
		sb.append(getInputHtml());
		
		// and the hidden value input and the label span
		sb.append(
				new StringBuilder("<input type=\"hidden\" value=\"")
				.append(escapeHtml(value)).append("\"><span>").append(escapeHtml(label)).append("</span>")
				.toString()
		);
		// and close the li
		sb.append("</li>");
		
		return sb.toString();
	}

	// encodes the characters that have a special meaning in html
	private static String escapeHtml(String s) {
		// Html's escaper is private to Html, so this class needs its own copy.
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
