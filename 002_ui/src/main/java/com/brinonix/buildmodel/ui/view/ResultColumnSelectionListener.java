/*
 * Listener for the Result column header that toggles its own direction flag on each click and
 * replaces the viewer's sorter with a result sorter using that flag.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.ui.sorters.BuildRecordResultSorter;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ResultColumnSelectionListener extends SelectionAdapter {

    boolean descending;
    final BuildIdView       view;
    
    ResultColumnSelectionListener(final BuildIdView  view) {
        this.view = view;
        // Starts true, so the first click builds the sorter with false, the second with true.
        descending = true;
    }
    
    public void widgetSelected(SelectionEvent e) {
        if (this.descending) {
            this.descending = false;
            view.viewer.setSorter(new BuildRecordResultSorter(this.descending));
        } else {
            this.descending = true;
            view.viewer.setSorter(new BuildRecordResultSorter(this.descending));
        }
    }
}
