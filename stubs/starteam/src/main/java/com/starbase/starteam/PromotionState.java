// Stand-in for the StarTeam SDK's PromotionState: "state.<id>=<name>" in a view's properties.
package com.starbase.starteam;

public class PromotionState {
	private final int id;
	private final String name;

	PromotionState(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getObjectID() {
		return id;
	}

	public String getName() {
		return name;
	}
}
