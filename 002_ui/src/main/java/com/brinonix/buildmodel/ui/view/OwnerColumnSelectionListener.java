/*
 * Listener for the Owner column header that alternates the direction flag on each click and
 * installs an owner sorter built with the new value.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.ui.sorters.BuildRecordOwnerSorter;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class OwnerColumnSelectionListener extends SelectionAdapter {

    boolean descending;
    final BuildIdView       view;

    OwnerColumnSelectionListener(final BuildIdView  view) {
        this.view = view;
        // Starts true, so the first click sorts with false, the second with true, and so on.
        descending = true;
    }

    public void widgetSelected(SelectionEvent e) {
        if (this.descending) {
            this.descending = false;
            view.viewer.setSorter(new BuildRecordOwnerSorter(this.descending));
        } else {
            this.descending = true;
            view.viewer.setSorter(new BuildRecordOwnerSorter(this.descending));
        }
    }
}
