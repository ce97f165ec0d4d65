/*
 * Collects image locations from rendered HTML. The bytes are decoded as UTF-8, run through the
 * Swing HTML parser, and matching tags are gathered in a callback.
 */
package com.brinonix.report.util.html.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Reads rendered report HTML (UTF-8).
 */
public class HTMLParser {

	/**
	 * The src of every img element, in document order.
	 */
	public static List<String> getImageSourceLocations(byte[] html) throws IOException {
		final List<String> sources = new ArrayList<String>();
		// The final true tells the parser to ignore a charset declared in the document, so the
		// UTF-8 reader alone decides decoding.
		new ParserDelegator().parse(new InputStreamReader(new ByteArrayInputStream(html), "UTF-8"),
				new HTMLEditorKit.ParserCallback() {
					@Override
					public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attrs, int pos) {
						Object src = attrs.getAttribute(HTML.Attribute.SRC);
						// img has no content, so the parser reports it here; img tags without src
						// are skipped.
						if (tag == HTML.Tag.IMG && src != null) {
							sources.add(src.toString());
						}
					}
				}, true);
		return sources;
	}
}
