package com.brinonix.buildmodel.core;

/**
 * The log lines of a step result.
 */
public interface IStepLogInfo {

	IStepDetailRecord getParent();

	String[] getInfo();
}
