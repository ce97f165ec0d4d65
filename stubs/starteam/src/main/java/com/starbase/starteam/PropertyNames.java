// Stand-in for the StarTeam SDK's PropertyNames: the item properties Item.get answers.
package com.starbase.starteam;

public class PropertyNames {
	public static final String REVISION_NUMBER = "RevisionNumber";
	public static final String MODIFIED_TIME = "ModifiedTime";
}
