/*
 * Runs a build for a project node on the UI thread, then points the shared console list at that
 * project and at the new build's record.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.core.CorePlugin;
import com.brinonix.buildmodel.core.IProjectNode;
import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.ui.UiPlugin;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.progress.WorkbenchJob;

final class BuildExecutionJob extends WorkbenchJob {

	final org.eclipse.jface.action.IAction outer;
	/**
	 * Kept as Object and cast to IProjectNode at each use, so any other type throws
	 * ClassCastException, which is not caught.
	 */
	private final Object projectNode;

	BuildExecutionJob(org.eclipse.jface.action.IAction owner, String name,
			Object projectNode2) {
		super(name);
		this.outer = owner;
		this.projectNode = projectNode2;
	}

	@Override
	public IStatus runInUIThread(IProgressMonitor monitor) {
		int projectId = ((IProjectNode) this.projectNode).getProjectID();
		try {
			// execBuild returns the build id that is later used to find the record to make active.
			int buildId = ((IProjectNode) this.projectNode).getParent()
					.execBuild(projectId);
			// This must come before the getActiveProjectNode calls below, since they read the node
			// set here.
			CorePlugin.getConsoleList().setActiveProjectNode(
					(IProjectNode) this.projectNode);
			CorePlugin.getConsoleList().setBuildExecuted(projectId);
			CorePlugin.getConsoleList().getActiveProjectNode()
					.getBuildIdRecords();
			CorePlugin
					.getConsoleList()
					.setActiveBuildRecord(
							CorePlugin.getConsoleList().getActiveProjectNode()
									.getBuildRecordById(buildId));
		} catch (NullPointerException e) {
			// A NullPointerException anywhere in the chain is logged here instead of being
			// propagated.
			Log.errorLogMessage(
					"Non-existent BuildID when attempting to perform a build execution.",
					IStatus.ERROR, getClass().getName(), UiPlugin.getDefault()
							.getBundle().getSymbolicName());
		}
		// OK is returned even after a logged failure.
		return Status.OK_STATUS;
	}
}
