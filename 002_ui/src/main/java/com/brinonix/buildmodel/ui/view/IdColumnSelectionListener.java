/*
 * Listener for the Tag column header: each click flips its direction flag and installs a new id
 * sorter built with the new value.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.ui.sorters.BuildRecordIdSorter;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class IdColumnSelectionListener extends SelectionAdapter {

    boolean   descending;
    final BuildIdView       view;
    
    IdColumnSelectionListener(final BuildIdView  view) {
        this.view = view;
        // Starts true to match the sorter the view installs at startup, so clicks give false,
        // true, false, and so on.
        descending = true;
    }

    public void widgetSelected(SelectionEvent e) {
        if (this.descending) {
            this.descending = false;
            view.viewer.setSorter(new BuildRecordIdSorter(this.descending));
        } else {
            this.descending = true;
            view.viewer.setSorter(new BuildRecordIdSorter(this.descending));
        }
    }
}
