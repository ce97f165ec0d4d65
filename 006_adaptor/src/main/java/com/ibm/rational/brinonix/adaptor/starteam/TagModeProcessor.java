package com.ibm.rational.brinonix.adaptor.starteam;

import com.ibm.rational.brinonix.adaptor.BuildEnv;
import com.starbase.starteam.File;
import com.starbase.starteam.Folder;
import com.starbase.starteam.ItemList;
import com.starbase.starteam.Label;
import com.starbase.starteam.Server;
import com.starbase.util.OLEDate;

public class TagModeProcessor extends ModeProcessor
{
	protected Label	stLabel	= null;

	int				oldLabelId;

	int				newLabelId;

	public TagModeProcessor(BuildEnv buildEnv, Server stServer)
	{
		super(buildEnv, stServer);
		Init();
	}

	private void Init()
	{
		stLabel = null;

		oldLabelId = 0;
		newLabelId = 0;
	}

	/**
	 * 
	 * Purpose: Determine the ID number for the label to use as the "starting
	 * point" (previous tag) for diffing, taken from the "STA_LAST_TAG"
	 * property.
	 * 
	 * Result: Status
	 */
	protected int determinePreviousTagId()
	{
		// Get the label name from the provided property and look up its ID
		// among the view's active labels
		String strOldLabel = buildEnv.getProperty("STA_LAST_TAG");
		doDebug("Checking prev tag[" + strOldLabel + "]");

		Label[] tmpLabels = stView.getActiveLabels();

		for (int i = 0; i < tmpLabels.length; i++)
		{
			doDebug("Testing Label[" + tmpLabels[i].getName() + "]");
			// Exact, case-sensitive name match; if the property is absent the name is null,
			// nothing matches and 1 is returned with oldLabelId unchanged.
			if (tmpLabels[i].getName().equals(strOldLabel))
			{
				oldLabelId = tmpLabels[i].getID();
				doDebug("Set oldLabelId to " + oldLabelId);
				return 0;
			}
		}
		// if we got here, we ran out of ViewLabels before a target could be
		// identified
		return 1;
	}

	/**
	 * 
	 * Purpose: Diff each file's current version against its version at the
	 * previous label
	 * 
	 * Result: Status
	 */
	protected int diffTags()
	{
		Status = diffTags(stFolder);
		testStatus("NoChanges");

		return Status;
	}

	private int diffTags(Folder targetFolder)
	{
		ItemList files = targetFolder.getList(tNames.FILE);
		File stFile1, stFile2;
		for (int i = 0; i < files.size(); i++)
		{
			stFile1 = (File) (files.getAt(i));
			// Relies on oldLabelId from determinePreviousTagId; until that succeeds it is still 0
			// from Init.
			stFile2 = (File) (((files.getAt(i))).getFromHistoryByLabelID(oldLabelId));
			// The labelled (older) version goes first and the current version second.
			diffFileVersions(stFile2, stFile1);
		}

		// recurse into subfolders
		ItemList folders = targetFolder.getList(tNames.FOLDER);
		for (int i = 0; i < folders.size(); i++)
			Status = diffTags(((Folder) folders.getAt(i)));
		return Status;
	}

	/**
	 * 
	 * Purpose: Apply a new view label named by "BF_TAG_PHYS". The label
	 * description can optionally be overridden with "STA_TAG_DESCRIPTION"
	 * but this is not required
	 * 
	 * Result: Status, and "stLabel" is the new label (for diff creation)
	 */
	protected int tagView()
	{
		String strNewLabel = buildEnv.getProperty("BF_TAG_PHYS");
		doDebug("Tagging view with label [" + strNewLabel + "]");
		// Let's see if this label exists already
		Label[] tmpLabels = stView.getActiveLabels();
		for (int i = 0; i < tmpLabels.length; i++)
		{
			// An existing label with this name is removed before the new one is created; only the
			// first match is removed.
			if (tmpLabels[i].getName().equals(strNewLabel))
			{
				doDebug("Removing old label first");
				tmpLabels[i].remove();
				break;
			}
		}

		String strLabelDesc = "Build " + buildEnv.getProperty("BF_TAG");
		// This checks only that the key is present, so an empty description still replaces the
		// default.
		if (buildEnv.containsKey("STA_TAG_DESCRIPTION"))
			strLabelDesc = buildEnv.getProperty("STA_TAG_DESCRIPTION");

		stLabel = stView.createViewLabel(strNewLabel, strLabelDesc, new OLEDate().CURRENT_SERVER_TIME, true, false);

		// Check the return label

		if (stLabel.isViewLabel())
		{
			// newLabelId is set only when the created label is a view label.
			newLabelId = stLabel.getID();
			doDebug("New view label applied");
			return 0;
		}
		else
		{
			doDebug("Error applying new label");
			return 1;
		}
	}
}
