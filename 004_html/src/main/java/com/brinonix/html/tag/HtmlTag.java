/*
 * Common abstract base for the package's JSP tags, adding nothing to TagSupport.
 */
package com.brinonix.html.tag;

import javax.servlet.jsp.tagext.TagSupport;

public abstract class HtmlTag extends TagSupport {
}
