/*
 * Toolbar check-box action that hides archived builds by adding a filter to the build ID table,
 * and shows them again by removing it.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.ui.filters.ArchivedStateFilter;

import org.eclipse.jface.action.Action;

final class ArchivedFilterAction extends Action {
    

    final BuildIdView       view;
    
    ArchivedFilterAction(final BuildIdView  view, final String state, final int style) {
        super(state, style);
        this.view = view;
    }
    
    public void run() {
        if (this.isChecked()) {
            if (view.filterArchived == null) {
                // The filter is built on first check and kept in the view, so later unchecks
                // remove that same instance.
                view.filterArchived = new ArchivedStateFilter();
            }
            view.viewer.addFilter(view.filterArchived);
        } else {
            view.viewer.removeFilter(view.filterArchived);
        }
    }
}
