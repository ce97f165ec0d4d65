/*
 * Check-box action for the build ID table's toolbar that adds a completed-state filter when
 * checked and removes it when unchecked.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.ui.filters.CompletedStateFilter;

import org.eclipse.jface.action.Action;

final class CompletedFilterAction extends Action {

    final BuildIdView       view;
    
    CompletedFilterAction(final BuildIdView  view, final String state, final int style) {
        super(state, style);
        this.view = view;
    }
    
    public void run() {
        if (this.isChecked()) {
            if (view.filterCompleted == null) {
                // Created once and stored on the view, so unchecking removes the same filter
                // object.
                view.filterCompleted = new CompletedStateFilter();
            }
            view.viewer.addFilter(view.filterCompleted);
        } else {
             view.viewer.removeFilter(view.filterCompleted);
        }
    }
}
