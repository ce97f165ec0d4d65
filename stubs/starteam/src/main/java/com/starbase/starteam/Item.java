// Stand-in for the StarTeam SDK's Item: the common base of files and folders of a view.
package com.starbase.starteam;

import com.starbase.util.OLEDate;

public abstract class Item {
	final View view;

	Item(View view) {
		this.view = view;
	}

	public abstract Item getFromHistoryByDate(OLEDate date);

	public abstract Item getFromHistoryByLabelID(int labelId);
}
