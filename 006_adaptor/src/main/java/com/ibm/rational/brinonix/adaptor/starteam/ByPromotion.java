/*
 * Promotion mode works like tag mode, but between setting the view and tagging it resolves
 * STA_PROMOTION_STATE. That step may swap the working view for one configured from the state.
 * Tagging, folder selection and the tag diff then all act on whatever view that step left in
 * stView. Each step stores 0 or 1 in Status, and testStatus ends the run on 1.
 */
package com.ibm.rational.brinonix.adaptor.starteam;

import com.ibm.rational.brinonix.adaptor.BuildEnv;
import com.starbase.starteam.PromotionState;
import com.starbase.starteam.Server;
import com.starbase.starteam.View;
import com.starbase.starteam.ViewConfiguration;

public class ByPromotion extends TagModeProcessor {

	public ByPromotion(BuildEnv env, Server stServer) {
		super(env, stServer);
	}
	
	public void Process() {
		defaultProcess(); // sets project
		Status = setView();
		testStatus("NoViewContext", new String[] { buildEnv.getProperty("STA_VIEW") });

		Status = setPromotionState();
		testStatus("InvalidPromotionState", new String[] { buildEnv.getProperty("STA_PROMOTION_STATE") });

		Status = determinePreviousTagId();
		testStatus("InvalidPreviousTag", new String[] { buildEnv.getProperty("STA_LAST_TAG") });

		Status = tagView();
		testStatus("TagError", new String[] { buildEnv.getProperty("BF_TAG") });

		Status = setActiveFolder();
		testStatus("InvalidFolder", new String[] { buildEnv.getProperty("STA_DIR") });

		Status = diffTags();
		testStatus("NoChanges");
	}
	
	private int setPromotionState() {
			// STA_PROMOTION_STATE is always present here, because the adaptor only picks Promotion
			// mode when it is set.
			Status = validateAndSetPromotionState(
					buildEnv.getProperty("STA_PROMOTION_STATE"));
			
		return Status;
	}

	/**
	 * Accepts the base configuration unchanged if it is based on a state of the parent view's
	 * promotion model (the view's own model for a root view). Otherwise it searches states by name and replaces stView with a view built
	 * from the match. Returns 0 on success, 1 otherwise.
	 */
	private int validateAndSetPromotionState(String pName) 
	{
		PromotionState[] pState = (stView.getParentView() != null ? stView.getParentView() : stView).getPromotionModel().getPromotionStates();
		ViewConfiguration vConfig  = stView.getBaseConfiguration();
		doDebug("Testing if view is promotion state based");
		if (vConfig.isPromotionStateBased())
		{
			doDebug("View is promotion state based");
			int pID = vConfig.getPromotionStateID();
			doDebug("Promotion state id ["+pID+"]");
			for (int i=0; i < pState.length; i++) 
			{
				// A base configuration whose state ID is not among these states falls through to
				// the name search below.
				if ( pState[i].getObjectID() == pID )
				{
					return 0;
				}
			}
		}
		else
		{
			doDebug("View is NOT promotion state based!!!");
			doDebug(vConfig.toString());
		}
			int rVal = 1;
			doDebug("Looking for promotion state ["+pName+"]");
			for (int i=0; i < pState.length ; i++) 
			{
				doDebug("Testing promotion state ["+pState[i].getName()+"]");
				// The loop does not stop at a match: if several states share the name, each one
				// rebuilds stView on top of the view made by the previous match.
				if (pState[i].getName().equals(pName)) 
				{
					doDebug("creating view config for config id ["+pState[i].getObjectID()+"]");
					ViewConfiguration vTmp = ViewConfiguration.createFromPromotionState(pState[i].getObjectID());
					stView = new View(stView, vTmp);
					doDebug("Set view from promotion state");
					rVal = 0;
				}
			}
		
		return rVal;
	}

	@Override
	protected int validateAndSetView(String vName) 
	{
		doDebug("Looking for PMode View["+vName+"]");
		View[] pViews = stProject.getViews();
		int rVal = 1;
		for (int i=0; i< pViews.length; i++)
		{
			doDebug("Testing ["+pViews[i].getName()+"]");
			if (pViews[i].getName().equals(vName))
			{
				stView = pViews[i];
				doDebug("View Set");
				rVal = 0;
				break;
			}
		}
		return rVal;
	}

}
