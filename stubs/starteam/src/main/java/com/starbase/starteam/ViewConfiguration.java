// Stand-in for the StarTeam SDK's ViewConfiguration: a view's tip, or its items as of a promotion state.
package com.starbase.starteam;

public class ViewConfiguration {
	final int stateId;

	ViewConfiguration(int stateId) {
		this.stateId = stateId;
	}

	public static ViewConfiguration createFromPromotionState(int stateId) {
		return new ViewConfiguration(stateId);
	}

	public boolean isPromotionStateBased() {
		return stateId >= 0;
	}

	public int getPromotionStateID() {
		return stateId;
	}

	public String toString() {
		return isPromotionStateBased() ? "promotion state " + stateId : "current";
	}
}
