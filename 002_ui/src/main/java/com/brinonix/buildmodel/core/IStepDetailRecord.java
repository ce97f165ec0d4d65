package com.brinonix.buildmodel.core;

/**
 * The result of one step of a build; toString is its label.
 */
public interface IStepDetailRecord {

	void populateLogInfo(IConsole console);

	IStepLogInfo getLogInfo();

	IStepDetailInfo getDetails();

	char getResultsStatus();
}
