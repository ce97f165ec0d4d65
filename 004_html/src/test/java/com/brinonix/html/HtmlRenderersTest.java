/*
 * Checks that Select wraps its options with its class and name, that option text is escaped, and
 * that only the selected option carries the attribute. It also checks that a Menu renders its
 * items as list entries whose onclick is their action.
 */
package com.brinonix.html;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class HtmlRenderersTest {

	@Test
	public void optionsInASelectAreEscapedAndMarkTheSelectedOne() {
		Option a = new Option("1", "a<b", false);
		Option b = new Option("2", "\"x\"", true);
		assertEquals("<select class=\"month\" name=\"StartDate_month_x\"><option value=\"1\">a&lt;b</option>"
				+ "<option value=\"2\" selected>&quot;x&quot;</option></select>",
				new Select("month", "StartDate_month_x", new Option[] { a, b }).getHtml());
		b.setSelected(false);
		// After setSelected(false) the attribute is gone, and toString gives the same markup as
		// getHtml.
		assertEquals("<option value=\"2\">&quot;x&quot;</option>", b.toString());
	}

	@Test
	public void menuItemsAreListItemsRunningTheirAction() {
		MenuItem item = new MenuItem();
		item.setName("New & more");
		item.setAction("newFolder(this)");
		Menu menu = new Menu();
		menu.setClazz("hidden_menu");
		menu.setItems(Arrays.asList(item));
		// The name's "&" becomes "&amp;", and the action has nothing to escape.
		assertEquals("<div  class=\"hidden_menu\">\n<ol><li onclick=\"newFolder(this)\">New &amp; more</li></ol></div>",
				menu.getHtml());
	}
}
