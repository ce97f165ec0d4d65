/*
 * Implemented by tags that receive name and value pairs from a nested ParamTag when it ends.
 */
package com.brinonix.html.tag.parent;

public interface ParamTagParent {

	public void registerParam(String name, Object object);
	
}
