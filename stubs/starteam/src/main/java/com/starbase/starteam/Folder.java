// Stand-in for the StarTeam SDK's Folder: a folder on disk; its subfolders are folders and each
// "<name>.properties" in it is a file item (see File).
package com.starbase.starteam;

import com.starbase.util.OLEDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Folder extends Item {
	final java.io.File dir;
	final String name;
	final String hierarchy;
	private final Map<String, ItemList> lists = new HashMap<>();

	Folder(View view, java.io.File dir, String name, String hierarchy) {
		super(view);
		this.dir = dir;
		this.name = name;
		this.hierarchy = hierarchy;
	}

	public String getName() {
		return name;
	}

	public Folder[] getSubFolders() {
		return getList(TypeNames.FOLDER).items.toArray(new Folder[0]);
	}

	/** Reads the lists of the type here and, to the depth (-1: all), in the subfolders. */
	public void populateNow(String type, String[] props, int depth) {
		if (!dir.isDirectory())
			throw new DisembodiedItemException(dir + " is not in the repository");
		getList(type);
		if (depth != 0)
			for (Folder f : getSubFolders())
				f.populateNow(type, props, depth - 1);
	}

	/** Files are listed at the view's time; those not made by then are left out. */
	public ItemList getList(String type) {
		return lists.computeIfAbsent(type, t -> {
			List<Item> items = new ArrayList<>();
			for (java.io.File f : Server.list(dir)) {
				String n = f.getName();
				if (t.equals(TypeNames.FOLDER) && f.isDirectory())
					items.add(new Folder(view, f, n, hierarchy + name + "/"));
				else if (t.equals(TypeNames.FILE) && n.endsWith(".properties")) {
					File file = new File(this, n.substring(0, n.length() - 11), Server.load(f), 0).at(view.asOf);
					if (file != null)
						items.add(file);
				}
			}
			return new ItemList(items);
		});
	}

	/** Folders keep no history. */
	public Item getFromHistoryByDate(OLEDate date) {
		return this;
	}

	public Item getFromHistoryByLabelID(int labelId) {
		return this;
	}
}
