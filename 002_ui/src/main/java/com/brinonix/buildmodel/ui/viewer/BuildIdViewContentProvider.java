package com.brinonix.buildmodel.ui.viewer;

import com.brinonix.buildmodel.core.IProjectNode;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Content provider for the build id table: the builds of the input project node, reloaded on
 * each call; nothing for any other input.
 */
public class BuildIdViewContentProvider implements IStructuredContentProvider {

	public Object[] getElements(Object input) {
		if (input instanceof IProjectNode) {
			return ((IProjectNode) input).getBuildIdRecords();
		}
		return new Object[0];
	}
}
