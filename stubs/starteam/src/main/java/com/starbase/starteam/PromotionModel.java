// Stand-in for the StarTeam SDK's promotion model: the promotion states of one view.
package com.starbase.starteam;

public class PromotionModel {
	private final View view;

	PromotionModel(View view) {
		this.view = view;
	}

	public PromotionState[] getPromotionStates() {
		int[] ids = view.ids("state.");
		PromotionState[] states = new PromotionState[ids.length];
		for (int i = 0; i < ids.length; i++)
			states[i] = new PromotionState(ids[i], view.props.getProperty("state." + ids[i]));
		return states;
	}
}
