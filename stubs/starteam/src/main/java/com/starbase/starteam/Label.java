// Stand-in for the StarTeam SDK's Label: "label.<id>=<name>" and "label.<id>.time" in a view's properties.
package com.starbase.starteam;

public class Label {
	private final View view;
	private final int id;

	Label(View view, int id) {
		this.view = view;
		this.id = id;
	}

	public String getName() {
		return view.props.getProperty("label." + id);
	}

	public int getID() {
		return id;
	}

	/** True while the label is stored on its view. */
	public boolean isViewLabel() {
		return view.props.containsKey("label." + id);
	}

	public void remove() {
		view.props.keySet().removeIf(k -> k.equals("label." + id) || k.toString().startsWith("label." + id + "."));
		view.save();
	}
}
