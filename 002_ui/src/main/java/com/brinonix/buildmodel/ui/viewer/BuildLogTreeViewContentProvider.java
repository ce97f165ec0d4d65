/*
 * Feeds a tree viewer showing a build's steps and their logs. getElements takes an IBuildRecord as
 * input, saves the console reached through its parent chain in logConsole, and returns the step
 * detail records as top-level nodes. getChildren then uses that saved console to fill in log data
 * on demand: a step record is populated each time it is expanded, while detail and log-info nodes
 * are populated through their parent step only when their data is still null. getElements must run
 * for the input before any getChildren call, since logConsole starts out null.
 */
package com.brinonix.buildmodel.ui.viewer;

import com.brinonix.buildmodel.core.IBuildRecord;
import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.IStepDetailInfo;
import com.brinonix.buildmodel.core.IStepDetailRecord;
import com.brinonix.buildmodel.core.IStepLogInfo;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content provider for tree in build log view.
 *
 */
public class BuildLogTreeViewContentProvider implements ITreeContentProvider {

	StructuredViewer viewer = null;
	IConsole logConsole = null;
	
	public void dispose() {


	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

	public Object[] getChildren(Object node) {
		if (node instanceof IStepDetailRecord) {
			ArrayList<Object> allChildren = new ArrayList<Object>();
			
			((IStepDetailRecord)node).populateLogInfo(logConsole);
			String[] logInfoChildren = ((IStepDetailRecord)node).getLogInfo().getInfo();
			// The details node comes first, followed by one entry per log line; a step without log
			// lines shows only a message.
			allChildren.add(((IStepDetailRecord)node).getDetails()); // first node holds the step details
			for (int i = 0; i < logInfoChildren.length; i++) {
				allChildren.add(logInfoChildren[i]);
			}
			// The details node is always added first, so a size of one means there were no log
			// lines, and the message then replaces the details node too. With three log lines the
			// step shows four children.
			if (logInfoChildren.length==0 && allChildren.size()==1) 
				return new String[]{"No step results to display for this step"};
			return allChildren.toArray();
		}
		else if (node instanceof IStepDetailInfo) {
			// A null detail array means the parent step has not been populated yet.
			if (((IStepDetailInfo)node).getDetail() == null) {
				((IStepDetailInfo)node).getParent().populateLogInfo(logConsole);
			}
			String[] children = ((IStepDetailInfo)node).getDetail();
			if (children.length==0)
				children = new String[]{"No step details to display for this step"};
			
			return children;
		}
		else if (node instanceof IStepLogInfo) {
			if (((IStepLogInfo)node).getInfo() == null) {
				((IStepLogInfo)node).getParent().populateLogInfo(logConsole);
			}
			String[] children = ((IStepLogInfo)node).getInfo();
			if (children.length==0)
				children = new String[]{"No step information to display for this step"};
			return children;
		}
		return null;

	}

	public Object getParent(Object node) {
		if (node instanceof IStepDetailInfo) {
			return ((IStepDetailInfo)node).getParent();
		}
		return null;
	}

	/**
	 * IStepLogInfo nodes and plain strings report no children here.
	 */
	public boolean hasChildren(Object node) {
		if (node instanceof IBuildRecord)
			return true;
		if (node instanceof IStepDetailRecord) {
			return true;
		}
		if (node instanceof IStepDetailInfo) {
			return true;
		}
		return false;

	}

	public Object[] getElements(Object node) {
		if (node instanceof IBuildRecord) {
			logConsole = ((IBuildRecord)node).getParent().getParent(); // build record -> parent -> console
			Object[] children = ((IBuildRecord)node).getStepDetailRecords();
			if (children.length == 0) 
				return new String[]{"No build results to display.  There may not be any steps in this build or it might be an archive."};
			return children;
		}
		return null;

	}

}
