/*
 * Check-box action that adds a running-state filter to the build ID table when checked and removes
 * it when unchecked.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.ui.filters.RunningStateFilter;

import org.eclipse.jface.action.Action;

final class RunningFilterAction extends Action {

    final BuildIdView       view;
    
    RunningFilterAction(final BuildIdView  view, final String state, final int style) {
        super(state, style);
        this.view = view;
    }
    
    public void run() {
        if (this.isChecked()) {
            if (view.filterRunning == null) {
                // Stored on the view the first time, so removal later targets this instance.
                view.filterRunning = new RunningStateFilter();
            }
            view.viewer.addFilter(view.filterRunning);
        } else {
            view.viewer.removeFilter(view.filterRunning);
        }
    }
}
