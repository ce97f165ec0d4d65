/*
 * Orders build records by status text through the inherited locale collator; non-record elements
 * compare equal.
 */
package com.brinonix.buildmodel.ui.sorters;

import com.brinonix.buildmodel.core.IBuildRecord;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class BuildRecordStateSorter extends ViewerSorter {

	boolean descend = false;
	
	public BuildRecordStateSorter(boolean descend) {
		this.descend = descend;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if( e1 instanceof IBuildRecord && e2 instanceof IBuildRecord ) {
			String status1 = ((IBuildRecord) e1).getStatus();
			String status2 = ((IBuildRecord) e2).getStatus();
			// Null statuses become empty strings so the collator never sees null.
			if( status1 == null ) status1 = "";
			if( status2 == null ) status2 = "";
			// With descend true the records are compared one then two; false swaps the operands,
			// reversing the result.
			if ( descend )
				return collator.compare(status1, status2); 
			else return collator.compare(status2, status1);
		} else {
			return 0;
		}
	}
}
