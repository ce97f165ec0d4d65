/*
 * Implemented by tags that accept MenuItem objects; MenuTag collects them into its list.
 */
package com.brinonix.html.tag.parent;

import com.brinonix.html.MenuItem;

public interface MenuItemTagParent {

	public void addMenuItem(MenuItem item);
}
