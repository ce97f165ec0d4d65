/*
 * Orders build records by their result text through the inherited locale collator, with the
 * constructor flag choosing which operand goes first.
 */
package com.brinonix.buildmodel.ui.sorters;

import com.brinonix.buildmodel.core.IBuildRecord;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class BuildRecordResultSorter extends ViewerSorter {

	boolean descend = false;
	
	public BuildRecordResultSorter(boolean descend) {
		this.descend = descend;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if( e1 instanceof IBuildRecord && e2 instanceof IBuildRecord ) {
			String result1 = ((IBuildRecord) e1).getResult();
			String result2 = ((IBuildRecord) e2).getResult();
			if( result1 == null ) result1 = "";
			if( result2 == null ) result2 = "";
			// With descend true the comparison runs record one against record two; false swaps
			// them, reversing the order. Null results were turned into empty strings above.
			if ( descend )
				return collator.compare(result1, result2); 
			else return collator.compare(result2, result1);
			
		} else {
			return 0;
		}
	}
}
