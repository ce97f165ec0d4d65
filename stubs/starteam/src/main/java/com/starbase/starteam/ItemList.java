// Stand-in for the StarTeam SDK's ItemList: the items of one type in a folder.
package com.starbase.starteam;

import java.util.List;

public class ItemList {
	final List<Item> items;

	ItemList(List<Item> items) {
		this.items = items;
	}

	public int size() {
		return items.size();
	}

	public Item getAt(int index) {
		return items.get(index);
	}
}
