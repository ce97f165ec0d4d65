/*
 * Base for JSP tags that keep a FakeOption in a field shared with subclasses.
 */
package com.brinonix.html.tag;

import com.brinonix.html.FakeOption;

public abstract class FakeOptionTag extends HtmlTag {

	protected FakeOption option;
}
