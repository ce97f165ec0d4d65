/*
 * Listener for the State column header that flips its direction flag on each click and installs a
 * state sorter built with the new value.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.ui.sorters.BuildRecordStateSorter;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class StateColumnSelectionListener extends SelectionAdapter {

    boolean descending;
    final BuildIdView       view;

    StateColumnSelectionListener(final BuildIdView  view) {
        this.view = view;
        // Starts true, so successive clicks give false, true, false, and so on.
        descending = true;
    }

    public void widgetSelected(SelectionEvent e) {
        if (this.descending) {
            this.descending = false;
            view.viewer.setSorter(new BuildRecordStateSorter(this.descending));
        } else {
            descending = true;
            view.viewer.setSorter(new BuildRecordStateSorter(this.descending));
        }
    }
}
