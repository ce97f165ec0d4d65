package com.brinonix.buildmodel.core;

/**
 * A project of a console.
 */
public interface IProjectNode {

	String getName();

	IConsole getParent();

	int getProjectID();

	/** Reloads the project's builds from the console. */
	IBuildRecord[] getBuildIdRecords();

	IBuildRecord getBuildRecordById(int buildId);
}
