package com.brinonix.buildmodel.core;

/**
 * The details of a step result; toString is its label.
 */
public interface IStepDetailInfo {

	IStepDetailRecord getParent();

	String[] getDetail();
}
