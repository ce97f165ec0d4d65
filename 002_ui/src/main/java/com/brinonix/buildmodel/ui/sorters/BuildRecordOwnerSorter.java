/*
 * Orders build records by owner name using the inherited collator, so the comparison follows the
 * default locale rather than raw character codes.
 */
package com.brinonix.buildmodel.ui.sorters;

import com.brinonix.buildmodel.core.IBuildRecord;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class BuildRecordOwnerSorter extends ViewerSorter {
	
	boolean descend = false;
	
	public BuildRecordOwnerSorter( boolean descend ) {
		this.descend = descend;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if( e1 instanceof IBuildRecord && e2 instanceof IBuildRecord ) {
			String owner1 = ((IBuildRecord) e1).getOwner();
			String owner2 = ((IBuildRecord) e2).getOwner();
			// A null owner counts as an empty string, so it sorts next to blank owners instead of
			// reaching the collator.
			if( owner1 == null ) owner1 = "";
			if( owner2 == null ) owner2 = "";
			if ( descend )
				return collator.compare(owner1, owner2); 
			else return collator.compare(owner2, owner1);
			
		} else {
			return 0;
		}
	}

}
