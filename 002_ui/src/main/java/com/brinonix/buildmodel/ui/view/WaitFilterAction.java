/*
 * Toolbar check-box action that hides waiting builds by adding a filter to the build ID table and
 * shows them again by removing it.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.ui.filters.WaitStateFilter;

import org.eclipse.jface.action.Action;

final class WaitFilterAction extends Action {

    final BuildIdView       view;
    
    WaitFilterAction(final BuildIdView  view, final String state, final int style) {
        super(state, style);
        this.view = view;
    }
    
    public void run() {
        if (this.isChecked()) {
            if (view.filterWait == null) {
                // Built once and kept on the view so unchecking removes it.
                view.filterWait = new WaitStateFilter();
            }
            view.viewer.addFilter(view.filterWait);
        } else {
            view.viewer.removeFilter(view.filterWait);
        }
    }
}
