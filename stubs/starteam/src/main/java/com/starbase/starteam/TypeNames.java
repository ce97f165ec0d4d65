// Stand-in for the StarTeam SDK's TypeNames: the item type names a folder lists.
package com.starbase.starteam;

public class TypeNames {
	public static final String FILE = "File";
	public static final String FOLDER = "Folder";
}
