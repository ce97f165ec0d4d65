package com.brinonix.html;

/**
 * Renders a select element of the given class and name around its options.
 */
public class Select extends Html {

	private String clazz;
	private String name;
	private Option[] options;

	public Select(String clazz, String name, Option[] options) {
		this.clazz = clazz;
		this.name = name;
		this.options = options;
	}

	@Override
	public String getHtml() {
		StringBuilder sb = new StringBuilder("<select");
		addProperty(sb, "class", clazz);
		addProperty(sb, "name", name);
		sb.append(">");
		for (Option option : options) {
			sb.append(option.getHtml());
		}
		return sb.append("</select>").toString();
	}
}
