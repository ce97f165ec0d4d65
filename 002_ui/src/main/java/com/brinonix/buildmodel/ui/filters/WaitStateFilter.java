/*
 * Viewer filter that hides build records whose status is "W" or empty; records with a null or
 * other status, and non-record elements, stay visible.
 */
package com.brinonix.buildmodel.ui.filters;

import com.brinonix.buildmodel.core.IBuildRecord;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class WaitStateFilter extends ViewerFilter {

	
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof IBuildRecord) {
			String status = ((IBuildRecord) element).getStatus();
			if ("W".equals(status) || "".equals(status)) {
				return false;
			}
		}
		return true;

	}

}
