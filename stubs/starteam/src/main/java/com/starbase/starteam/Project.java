// Stand-in for the StarTeam SDK's Project: a folder under the repository root; its views are its
// subfolders and "<view>.properties" files.
package com.starbase.starteam;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class Project {
	final Server server;
	final java.io.File dir;

	Project(Server server, java.io.File dir) {
		this.server = server;
		this.dir = dir;
	}

	public String getName() {
		return dir.getName();
	}

	public View[] getViews() {
		TreeSet<String> names = new TreeSet<>();
		for (java.io.File f : Server.list(dir))
			if (f.isDirectory())
				names.add(f.getName());
			else if (f.getName().endsWith(".properties"))
				names.add(f.getName().substring(0, f.getName().length() - 11));
		List<View> views = new ArrayList<>();
		for (String name : names)
			views.add(new View(this, name));
		return views.toArray(new View[0]);
	}
}
