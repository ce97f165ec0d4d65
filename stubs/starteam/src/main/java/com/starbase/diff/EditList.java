// Stand-in for the StarTeam SDK's EditList: the changes from one text to another, in order.
package com.starbase.diff;

import java.util.List;

public class EditList {
	private final List<Edit> edits;

	EditList(List<Edit> edits) {
		this.edits = edits;
	}

	public Edit[] getChanges() {
		return edits.toArray(new Edit[0]);
	}
}
