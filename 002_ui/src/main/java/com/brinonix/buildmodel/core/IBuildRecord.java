package com.brinonix.buildmodel.core;

/**
 * A build of a project.
 */
public interface IBuildRecord {

	int getBuildId();

	String getBuildTag();

	/** @return W, R, C, A or L */
	String getStatus();

	String getResult();

	String getOwner();

	IProjectNode getParent();

	IStepDetailRecord[] getStepDetailRecords();
}
