/*
 * Callback through which a FakeOption is handed to the tag that collects it.
 */
package com.brinonix.html.tag.parent;

import com.brinonix.html.FakeOption;

public interface FakeOptionParent {

	public void addOption(FakeOption option);
	
}
