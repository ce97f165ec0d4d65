package com.brinonix.buildmodel.core;

/**
 * The consoles known to the plug-in, with the console, project and build the user works on.
 */
public interface IConsoleList {

	IProjectNode getActiveProjectNode();

	void setActiveProjectNode(IProjectNode node);

	IConsole getActiveConsole();

	void setActiveConsole(IConsole console);

	IBuildRecord getActiveBuildRecord();

	void setActiveBuildRecord(IBuildRecord record);

	Object[] getConsoles();

	IConsole createEmptyConsoleEntry();

	void removeConsole(IConsole console);

	void setBuildExecuted(int projectId);
}
