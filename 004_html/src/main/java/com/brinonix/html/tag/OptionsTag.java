/*
 * Base for tags that print option and optgroup markup straight to the page writer, building a
 * fresh OptGroup or Option on each call.
 */
package com.brinonix.html.tag;

import com.brinonix.html.OptGroup;
import com.brinonix.html.Option;

import java.io.IOException;

public abstract class OptionsTag extends HtmlTag {


	public void writeOptGroup(String label) throws IOException {
		OptGroup og = new OptGroup(label);
		pageContext.getOut().print(og.getHtml());
	}

	public void writeOption(String value, String label, boolean selected) throws IOException {
		Option o = new Option(value, label, selected);
		pageContext.getOut().print(o.getHtml());
	}

	public void writeEmptyOption() throws IOException {
		// Writes an unselected option whose value and label are both empty.
		writeOption("", "", false);
	}

}
