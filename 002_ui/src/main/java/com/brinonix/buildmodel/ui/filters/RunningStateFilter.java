/*
 * Viewer filter that hides build records whose status is exactly "R"; records with a null or other
 * status, and non-record elements, stay visible.
 */
package com.brinonix.buildmodel.ui.filters;

import com.brinonix.buildmodel.core.IBuildRecord;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class RunningStateFilter extends ViewerFilter {

	
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof IBuildRecord) {
			String status = ((IBuildRecord) element).getStatus();
			if ("R".equals(status)) {
				return false;
			}
		}
		return true;

	}

}
