// Stand-in for the StarTeam SDK's Edit: one change, as 0-based line ranges [start, end) of source and target.
package com.starbase.diff;

public class Edit {
	private final int action, startSource, endSource, startTarget, endTarget;

	Edit(int startSource, int endSource, int startTarget, int endTarget) {
		this.action = endSource == startSource ? 1 : endTarget == startTarget ? 2 : 3;
		this.startSource = startSource;
		this.endSource = endSource;
		this.startTarget = startTarget;
		this.endTarget = endTarget;
	}

	/** 1 insert, 2 delete, 3 replace. */
	public int getAction() {
		return action;
	}

	public int startSource() {
		return startSource;
	}

	public int endSource() {
		return endSource;
	}

	public int startTarget() {
		return startTarget;
	}

	public int endTarget() {
		return endTarget;
	}
}
