/*
 * Implemented by enclosing tags that receive the finished Menu from MenuTag.doEndTag.
 */
package com.brinonix.html.tag.parent;

import com.brinonix.html.Menu;

public interface MenuTagParent {

	public void addMenu(Menu menu);
}
