/*
 * Tag mode runs the shared project and view steps, then the inherited previous-tag, tagging and
 * tag-diff steps around folder selection. Each failure is reported with its related variable
 * (STA_LAST_TAG, BF_TAG, STA_DIR) and exits the run.
 */
package com.ibm.rational.brinonix.adaptor.starteam;

import com.ibm.rational.brinonix.adaptor.BuildEnv;
import com.starbase.starteam.Server;

public class ByTag extends TagModeProcessor {

	public ByTag(BuildEnv env, Server stServer) {
		super(env, stServer);
	}
	
	public void Process() {
		defaultProcess(); // sets project
		Status = setView();
		testStatus("NoViewContext", new String[] { buildEnv.getProperty("STA_VIEW") });

		Status = determinePreviousTagId();
		testStatus("InvalidPreviousTag", new String[] { buildEnv.getProperty("STA_LAST_TAG") });

		Status = tagView();
		testStatus("TagError", new String[] { buildEnv.getProperty("BF_TAG") });

		Status = setActiveFolder();
		testStatus("InvalidFolder", new String[] { buildEnv.getProperty("STA_DIR") });

		Status = diffTags();
		testStatus("NoChanges");
	}


}
