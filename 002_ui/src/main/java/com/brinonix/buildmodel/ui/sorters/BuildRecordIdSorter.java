/*
 * Orders build records in a viewer by their integer build id, with the direction fixed by the
 * constructor flag.
 */
package com.brinonix.buildmodel.ui.sorters;

import com.brinonix.buildmodel.core.IBuildRecord;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class BuildRecordIdSorter extends ViewerSorter {
	
	boolean descend = false;
	
	public BuildRecordIdSorter( boolean descend ) {
		this.descend = descend;
	}
	
	@Override
	public int category(Object element) {
		return ((IBuildRecord) element).getBuildId();
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if( e1 instanceof IBuildRecord && e2 instanceof IBuildRecord ) {
			int bid1 = ((IBuildRecord) e1).getBuildId();
			int bid2 = ((IBuildRecord) e2).getBuildId();

			// With descend true, ids 3 and 7 give -1, so 3 comes first; with false the operands
			// swap and 7 comes first.
			if( descend ) {
				if ( bid1 > bid2 )
					return 1;
				else if( bid1 < bid2 ) 
					return -1;
				else return 0;
			} else {
				if ( bid2 > bid1 )
					return 1;
				else if( bid2 < bid1 ) 
					return -1;
				else return 0;
			}
		} else {
			// Anything that is not a build record compares equal.
			return 0;
		}
	}
}
