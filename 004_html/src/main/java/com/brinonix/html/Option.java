/*
 * Renders one option element with the value and label escaped. The selected attribute appears only
 * while selected is true, and setSelected changes it for later renders.
 */
package com.brinonix.html;

/**
 * Renders an option element; value and label are escaped.
 */
public class Option extends Html {

	protected String value;
	protected String label;
	private boolean selected;

	public Option(String value, String label, boolean selected) {
		this.value = value;
		this.label = label;
		this.selected = selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String getHtml() {
		return new StringBuilder("<option value=\"").append(escape(value)).append("\"")
				.append(selected ? " selected" : "").append(">")
				.append(escape(label)).append("</option>").toString();
	}
}
