/*
 * Toolbar check-box action that hides locked builds by adding a filter to the build ID table and
 * removes that filter when unchecked.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.ui.filters.LockedStateFilter;

import org.eclipse.jface.action.Action;

final class LockedFilterAction extends Action {

    final BuildIdView       view;
    
    LockedFilterAction(final BuildIdView  view, final String state, final int style) {
        super(state, style);
        this.view = view;
    }
    
    public void run() {
        if (this.isChecked()) {
            if (view.filterLocked == null) {
                // Lazily created and kept in the view for the later removal.
                view.filterLocked = new LockedStateFilter();
            }
            view.viewer.addFilter(view.filterLocked);
        } else {
            view.viewer.removeFilter(view.filterLocked);
        }
    }
}
