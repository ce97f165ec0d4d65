package com.brinonix.html;

/**
 * Renders one entry of a Menu's list; the action is the script run on click.
 */
public class MenuItem extends Html {

	private String name;
	private String action;

	public MenuItem() {}

	public void setName(String name) {
		this.name = name;
	}

	public void setAction(String action) {
		this.action = action;
	}

	@Override
	public String getHtml() {
		StringBuilder sb = new StringBuilder("<li");
		addProperty(sb, "onclick", action);
		return sb.append(">").append(escape(name)).append("</li>").toString();
	}
}
